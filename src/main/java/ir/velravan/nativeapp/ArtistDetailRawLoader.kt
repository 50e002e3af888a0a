/*
 * Fetches one artist's detail by id, passing the stored auth token.
 */
package ir.velravan.nativeapp

internal class ArtistDetailRawLoader(
    private val controller: AppController,
    private val id: String,
) {
    suspend operator fun invoke() = controller.api.artistDetail(id, controller.prefs.authToken)
}
