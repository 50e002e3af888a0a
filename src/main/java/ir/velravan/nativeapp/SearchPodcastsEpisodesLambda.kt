package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

internal class SearchPodcastsEpisodesLambda(private val controller: AppController, private val text: String) {
    /**
     * The token is read inside the block, so each run rereads it.
     */
    suspend operator fun invoke(): List<Song> =
        controller.requestWithReconnect { SearchPodcastsEpisodesRequestLambda(controller, text)() }
}
