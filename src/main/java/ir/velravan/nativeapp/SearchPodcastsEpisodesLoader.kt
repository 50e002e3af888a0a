package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

internal class SearchPodcastsEpisodesLoader(private val controller: AppController, private val text: String) {
    /**
     * The token is read inside the block, so each run rereads it.
     */
    suspend operator fun invoke(): List<Song> =
        controller.requestWithReconnect { SearchPodcastsEpisodesRequest(controller, text)() }
}
