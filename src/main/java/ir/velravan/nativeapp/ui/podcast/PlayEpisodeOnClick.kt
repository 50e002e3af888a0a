/*
 * Click handler that asks the controller to play one episode together with its episode list.
 */
package ir.velravan.nativeapp.ui.podcast

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class PlayEpisodeOnClick(
    private val controller: AppController,
    private val episode: Song,
    private val episodes: List<Song>
) : () -> Unit {
    override fun invoke() = controller.playSong(episode, episodes)
}
