package ir.velravan.nativeapp

internal class ArtistSeeAllRootLoader(
    private val controller: AppController,
    private val subType: String,
    private val tagId: String,
) {
    /**
     * Runs the list request inside requestWithReconnect; the result is typed Any?, so callers must
     * cast.
     */
    suspend operator fun invoke(): Any? = controller.requestWithReconnect {
        ArtistSeeAllListLoader(controller, subType, tagId)()
    }
}
