/*
 * Click action that hands the suggested song to the player's play-next call through the
 * controller.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class SuggestedPlayNextAction(
    private val controller: AppController,
    private val suggested: Song,
) : () -> Unit {
    override fun invoke() {
        controller.player.addToPlayNext(suggested)
    }
}
