package ir.velravan.nativeapp

internal class CommentsSeeAllRootLoader(
    private val controller: AppController,
    private val anonymous: Boolean,
) {
    /**
     * Same wrapping as ArtistSeeAllRootLoader: the page loader runs inside requestWithReconnect.
     */
    suspend operator fun invoke() = controller.requestWithReconnect {
        CommentsPageLoader(controller, anonymous)()
    }
}
