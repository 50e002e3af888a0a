/*
 * Fetches a page of up to 100 playlists the given user follows from the follow endpoint, token
 * attached.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMoreFollowedPlaylistsRoot(controller: AppController, uid: String, nextPage: Int): JSONObject =
    controller.api.getJson(
        "v0/follow",
        mapOf("user" to uid, "type" to "playlist", "limit" to "100", "pageIndex" to nextPage.toString()),
        controller.prefs.authToken,
    )
