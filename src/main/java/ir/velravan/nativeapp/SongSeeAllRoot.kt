package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.songSeeAllRoot(
    search: String?,
    sortBy: String?,
    tags: String?,
    subType: String?,
    order: String?,
): JSONObject {
    return requestWithReconnect {
        // A blank search is sent as null, and sort falls back to "createdAt". Only the first 100
        // results are requested.
        api.listMusics(
            sesstoken = prefs.authToken,
            search = search?.takeIf { it.isNotBlank() },
            tags = tags,
            musictype = subType,
            offset = 0,
            limit = 100,
            sort = sortBy ?: "createdAt",
            order = order,
            dataType = 10,
        )
    }
}
