/*
 * Action that asks the controller to unfollow the artist captured at construction each time it
 * runs.
 */
package ir.velravan.nativeapp.ui.account

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.ArtistItem

internal class UnfollowArtistAction(
    private val controller: AppController,
    private val artist: ArtistItem
) : () -> Unit {
    override fun invoke() {
        controller.unfollowFollowedArtist(artist)
    }
}
