/*
 * Click handler that asks the controller to play song, passing the songs list along with it.
 */
package ir.velravan.nativeapp.ui.detail

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class ArtistDetailPlaySong(
    private val controller: AppController,
    private val song: Song,
    private val songs: List<Song>,
) : () -> Unit {
    override fun invoke() {
        controller.playSong(song, songs)
    }
}
