/*
 * Fetches up to 20 comments for one song, keyed by the song's id, with the stored auth token.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

internal class CommentsLoader(
    private val controller: AppController,
    private val song: Song,
) {
    suspend operator fun invoke() = controller.api.listComments(
        token = controller.prefs.authToken,
        musicId = song.id,
        limit = 20,
    )
}
