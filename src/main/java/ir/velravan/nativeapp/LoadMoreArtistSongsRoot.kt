/*
 * Fetches a page of up to 100 songs by one artist, filtered by search text, with caller-chosen
 * sort field and order.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMoreArtistSongsRoot(
    controller: AppController, id: String, search: String, nextPage: Int,
    sortBy: String, order: String,
): JSONObject = controller.api.listMusics(
    token = controller.prefs.authToken,
    artistId = id,
    search = search,
    pageIndex = nextPage,
    limit = 100,
    sortBy = sortBy,
    order = order,
)
