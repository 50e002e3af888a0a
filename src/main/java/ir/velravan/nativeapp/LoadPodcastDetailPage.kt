package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * The podcast id goes in the artist field, asking for 12 entries from 0.
 */
suspend fun AppController.loadPodcastDetailPage(id: String): JSONObject =
    api.listMusics(
        token = prefs.authToken,
        podcastId = id,
        pageIndex = 0,
        limit = 12,
        sortBy = "createdAt"
    )
