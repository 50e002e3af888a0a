/*
 * Loads a single page of up to 100 songs for a see-all list, filtered and sorted by the caller's
 * options and wrapped in requestWithReconnect.
 */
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
        api.listMusics(
            token = prefs.authToken,
            search = search?.takeIf { it.isNotBlank() },
            tags = tags,
            subType = subType,
            pageIndex = 0,
            limit = 100,
            sortBy = sortBy ?: "createdAt",
            order = order ?: "desc",
        )
    }
}
