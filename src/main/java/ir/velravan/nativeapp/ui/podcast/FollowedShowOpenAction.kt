/*
 * Click callback object that asks the controller to open the podcast with this show's id.
 */
package ir.velravan.nativeapp.ui.podcast

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PodcastShow

internal class FollowedShowOpenAction(
    private val controller: AppController,
    private val show: PodcastShow
) : () -> Unit {
    override fun invoke() { controller.openPodcast(show.id) }
}
