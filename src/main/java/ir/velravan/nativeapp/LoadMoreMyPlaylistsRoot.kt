/*
 * Fetches a page of up to 100 playlists filtered by the given user id.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMoreMyPlaylistsRoot(controller: AppController, uid: String, nextPage: Int): JSONObject =
    controller.api.listPlaylists(
        token = controller.prefs.authToken,
        userId = uid,
        pageIndex = nextPage,
        limit = 100,
    )
