/*
 * Delegates to ArtistSeeAllListLoader, building a new one from the same controller, sub-type and
 * tag id on every invoke.
 */
package ir.velravan.nativeapp

internal class ArtistSeeAllRootLoader(
    private val controller: AppController,
    private val subType: String,
    private val tagId: String,
) {
    /**
     * Runs the list request inside requestWithReconnect.
     */
    suspend operator fun invoke() = controller.requestWithReconnect {
        ArtistSeeAllListLoader(controller, subType, tagId)()
    }
}
