/*
 * A no-argument callback that passes one song to the controller's toggleSave.
 */
package ir.velravan.nativeapp.ui.detail

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class ToggleSaveSongAction(
    private val controller: AppController,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        controller.toggleSave(song)
    }
}
