/*
 * Fetches a page of up to 100 child playlists under one parent, in ascending order.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun loadMorePlaylistChildrenRoot(controller: AppController, parentId: String, nextPage: Int): JSONObject =
    controller.api.listPlaylists(
        token = controller.prefs.authToken,
        parentId = parentId,
        pageIndex = nextPage,
        limit = 100,
        order = "asc",
    )
