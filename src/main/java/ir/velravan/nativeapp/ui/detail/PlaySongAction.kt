/*
 * A no-argument callback that passes the chosen song and its whole list to the controller's
 * playSong.
 */
package ir.velravan.nativeapp.ui.detail

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class PlaySongAction(
    private val controller: AppController,
    private val song: Song,
    private val songs: List<Song>,
) : () -> Unit {
    override fun invoke() {
        controller.playSong(song, songs)
    }
}
