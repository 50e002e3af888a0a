package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.PodcastShow
import org.json.JSONObject

/**
 * Episodes are musics filtered by the show id as podcast, 12 per page, sorted by createdAt.
 */
internal suspend fun AppController.requestPodcastEpisodes(show: PodcastShow, nextPage: Int): JSONObject {
    return api.listMusics(
        prefs.authToken,
        podcastId = show.id,
        sortBy = "createdAt",
        pageIndex = nextPage,
        limit = 12
    )
}
