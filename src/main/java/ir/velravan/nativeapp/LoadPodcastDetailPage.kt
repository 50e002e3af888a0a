package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * Episodes of the podcast by its id, asking for 12 entries from page 0.
 */
suspend fun AppController.loadPodcastDetailPage(id: String): JSONObject =
    api.listMusics(
        token = prefs.authToken,
        podcastId = id,
        pageIndex = 0,
        limit = 12,
        sortBy = "createdAt"
    )
