/*
 * Wraps opening a related artist as a no-argument function. When invoked, it passes that artist's
 * id, name and cover URL to the controller.
 */
package ir.velravan.nativeapp.ui.detail

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.ArtistItem

internal class ArtistDetailArtistOpenAction(
    private val controller: AppController,
    private val related: ArtistItem,
) : () -> Unit {
    override fun invoke() {
        controller.openArtistDetail(related.id, related.name, related.coverUrl)
    }
}
