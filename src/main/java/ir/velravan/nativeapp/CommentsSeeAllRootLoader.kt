package ir.velravan.nativeapp

internal class CommentsSeeAllRootLoader(
    private val controller: AppController,
    private val anonymous: Boolean,
) {
    /**
     * Same wrapping as ArtistSeeAllRootLoader: the page loader runs inside requestWithReconnect,
     * and the result is typed Any?.
     */
    suspend operator fun invoke(): Any? = controller.requestWithReconnect {
        CommentsPageLoader(controller, anonymous)()
    }
}
