/*
 * Fetches one page of a playlist's songs, 100 per page, ordered by the controller's current
 * playlistSongsSortBy and playlistSongsSortOrder values when the call is made.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.requestPlaylistSongs(id: String, nextPage: Int): JSONObject {
    return api.listMusics(
        prefs.authToken,
        playlistId = id,
        sortBy = playlistSongsSortBy,
        order = playlistSongsSortOrder,
        pageIndex = nextPage,
        limit = 100
    )
}
