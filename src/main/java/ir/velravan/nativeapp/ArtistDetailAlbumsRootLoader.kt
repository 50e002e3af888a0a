/*
 * Requests page 0 with only 8 albums for one artist, a smaller batch than ArtistAlbumsRootLoader's
 * 100.
 */
package ir.velravan.nativeapp

internal class ArtistDetailAlbumsRootLoader(
    private val controller: AppController,
    private val id: String,
) {
    suspend operator fun invoke() = controller.api.listAlbums(
        token = controller.prefs.authToken,
        limit = 8,
        artistId = id,
        pageIndex = 0,
    )
}
