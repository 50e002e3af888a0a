/*
 * Searches playlists by the trimmed query, fetching a page of up to 100 results with the stored
 * token.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMorePlaylistSearchRoot(controller: AppController, query: String, nextPage: Int): JSONObject =
    controller.api.listPlaylists(
        token = controller.prefs.authToken,
        search = query.trim(),
        pageIndex = nextPage,
        limit = 100,
    )
