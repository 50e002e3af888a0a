/*
 * Requests page 0 of up to 100 albums for one artist, sending the stored auth token.
 */
package ir.velravan.nativeapp

internal class ArtistAlbumsRootLoader(
    private val controller: AppController,
    private val id: String,
) {
    suspend operator fun invoke() = controller.api.listAlbums(
        token = controller.prefs.authToken,
        limit = 100,
        artistId = id,
        pageIndex = 0,
    )
}
