/*
 * Searches podcast-type musics for the untrimmed text, asking for at most 10, and parses the JSON
 * reply into Songs.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.Song

internal class SearchPodcastsEpisodesRequest(private val controller: AppController, private val text: String) {
    suspend operator fun invoke(): List<Song> = ContentRepository.parseSongs(
        controller.api.listMusics(controller.prefs.authToken, search = text, type = "podcast", limit = 10),
    )
}
