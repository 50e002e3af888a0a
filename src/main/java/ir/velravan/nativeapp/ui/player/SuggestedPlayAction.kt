/*
 * Click action that plays the suggested song through the controller, passing the controller's
 * suggested songs as the accompanying list.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class SuggestedPlayAction(
    private val controller: AppController,
    private val suggested: Song,
) : () -> Unit {
    override fun invoke() {
        controller.playSong(suggested, controller.suggestedSongs)
    }
}
