/*
 * Click action that opens the artist detail screen using the captured artist's id, name and cover
 * URL.
 */
package ir.velravan.nativeapp.ui.account

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.ArtistItem

internal class OpenArtistDetailAction(
    private val controller: AppController,
    private val artist: ArtistItem
) : () -> Unit {
    override fun invoke() {
        controller.openArtistDetail(artist.id, artist.name, artist.coverUrl)
    }
}
