package ir.velravan.nativeapp

internal class CommentsPageLoader(
    private val controller: AppController,
    private val anonymous: Boolean,
) {
    /**
     * The anonymous flag is forwarded as isAnonymous; fetches the first 20 comments from offset 0.
     */
    suspend operator fun invoke() = controller.api.listCommentsPage(
        token = controller.prefs.authToken,
        anonymous = anonymous,
        limit = 20,
        pageIndex = 0,
    )
}
