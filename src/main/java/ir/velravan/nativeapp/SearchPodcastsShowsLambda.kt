package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.PodcastShow

internal class SearchPodcastsShowsLambda(private val controller: AppController, private val text: String) {
    /**
     * The token is read inside the block, so each run rereads it.
     */
    suspend operator fun invoke(): List<PodcastShow> =
        controller.requestWithReconnect { SearchPodcastsShowsRequestLambda(controller, text)() }
}
