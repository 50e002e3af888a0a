/*
 * Requests page 0 of up to 100 artists filtered by sub-type and one tag id, sorted by play count.
 */
package ir.velravan.nativeapp

internal class ArtistSeeAllListLoader(
    private val controller: AppController,
    private val subType: String,
    private val tagId: String,
) {
    suspend operator fun invoke() = controller.api.listArtists(
        token = controller.prefs.authToken,
        subType = subType,
        tags = tagId,
        limit = 100,
        pageIndex = 0,
        sortBy = "playCount",
    )
}
