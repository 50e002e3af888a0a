package ir.velravan.nativeapp.ui.podcast

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

private class PlayEpisodeOnClick2(
    private val controller: AppController,
    private val episode: Song,
    private val episodes: List<Song>
) : () -> Unit {
    /**
     * Same behaviour as PlayEpisodeOnClick: both the episode and the list are fixed at
     * construction.
     */
    override fun invoke() = controller.playSong(episode, episodes)
}
