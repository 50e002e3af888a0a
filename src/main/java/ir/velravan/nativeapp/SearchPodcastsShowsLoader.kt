/*
 * Wraps SearchPodcastsShowsRequest in the controller's requestWithReconnect and returns the show
 * list it yields.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.PodcastShow

internal class SearchPodcastsShowsLoader(private val controller: AppController, private val text: String) {
    suspend operator fun invoke(): List<PodcastShow> =
        controller.requestWithReconnect { SearchPodcastsShowsRequest(controller, text)() }
}
