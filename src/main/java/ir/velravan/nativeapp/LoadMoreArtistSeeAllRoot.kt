/*
 * Fetches a page of up to 100 artists for a subtype and tag, sorted by play count.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMoreArtistSeeAllRoot(
    controller: AppController,
    subType: String,
    tagId: String,
    nextPage: Int,
): JSONObject = controller.api.listArtists(
    token = controller.prefs.authToken,
    subType = subType,
    tags = tagId,
    limit = 100,
    pageIndex = nextPage,
    sortBy = "playCount",
)
