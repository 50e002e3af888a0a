/*
 * Searches podcasts for the text, at most 10, parsing the reply into PodcastShows;
 * SearchPodcastsShowsLoader adds the reconnect wrapper.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PodcastShow

internal class SearchPodcastsShowsRequest(private val controller: AppController, private val text: String) {
    suspend operator fun invoke(): List<PodcastShow> = ContentRepository.parsePodcastShows(
        controller.api.listPodcasts(controller.prefs.authToken, search = text, limit = 10),
    )
}
