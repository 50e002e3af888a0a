/*
 * Fetches one page of up to 100 songs, defaulting to createdAt descending when sort field or order
 * is null.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.requestSongSeeAll(
    search: String?,
    sortBy: String?,
    tags: String?,
    subType: String?,
    nextPage: Int,
    order: String?
): JSONObject {
    // A blank or whitespace-only search is passed as null, the same as no search.
    return api.listMusics(
        prefs.authToken,
        search = search?.takeIf { it.isNotBlank() },
        sortBy = sortBy ?: "createdAt",
        tags = tags,
        subType = subType,
        pageIndex = nextPage,
        limit = 100,
        order = order ?: "desc",
    )
}
