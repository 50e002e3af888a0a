/*
 * A no-argument callback that submits one emoji for a song through the controller and then calls
 * onDismiss, in that order.
 */
package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

internal class EmojiSubmitAction(
    private val controller: AppController,
    private val song: Song,
    private val emoji: String,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        controller.submitEmoji(song, emoji)
        onDismiss()
    }
}
