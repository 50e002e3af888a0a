package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * Omits page and sortOrder, so listMusics uses its defaults for both; asks for up to 100 songs
 * sorted "velravan".
 */
internal suspend fun AppController.fetchPlaylistPage(id: String): JSONObject =
    api.listMusics(
        token = prefs.authToken,
        playlistId = id,
        limit = 100,
        sortBy = "velravan"
    )
