/*
 * Loads the first page of up to 100 songs in a playlist, using the caller's sort field and
 * direction.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * Unlike fetchPlaylistPage, this passes page 0 and the sort order explicitly instead of relying on
 * listMusics defaults.
 */
internal suspend fun AppController.loadPlaylistSongsRoot(id: String, sortBy: String, order: String): JSONObject =
    api.listMusics(
        token = prefs.authToken,
        playlistId = id,
        pageIndex = 0,
        limit = 100,
        sortBy = sortBy,
        order = order
    )
