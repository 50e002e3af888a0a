/*
 * A click action that plays its song with the controller's trendItems, which are read at the
 * moment of the click.
 */
package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class TrendingSongPlayAction(private val controller: AppController, private val song: Song) : () -> Unit {
    override fun invoke() = controller.playSong(song, controller.trendItems)
}
