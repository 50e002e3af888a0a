/*
 * Requests up to 100 of one artist's songs, sorted by _id descending, with no search argument
 * passed.
 */
package ir.velravan.nativeapp

internal class ArtistSongsRootLoader(
    private val controller: AppController,
    private val id: String,
) {
    suspend operator fun invoke() = controller.api.listMusics(
        token = controller.prefs.authToken,
        artistId = id,
        limit = 100,
        sortBy = "_id",
        order = "desc",
    )
}
