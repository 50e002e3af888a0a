/*
 * Posts the text as a comment on the song's id, returning createComment's Boolean result.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

internal class SendCommentRequest(
    private val controller: AppController,
    private val song: Song,
    private val clean: String,
) {
    suspend operator fun invoke(): Boolean =
        controller.api.createComment(controller.prefs.authToken, song.id, clean)
}
