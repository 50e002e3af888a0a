/*
 * Click handler that forwards to controller.toggleSave for song each time it is invoked.
 */
package ir.velravan.nativeapp.ui.detail

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class ArtistDetailToggleSave(
    private val controller: AppController,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        controller.toggleSave(song)
    }
}
