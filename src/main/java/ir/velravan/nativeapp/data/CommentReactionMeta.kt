/*
 * Carries a comment's like and dislike totals and the viewer's own reactions, defaulting to none.
 */
package ir.velravan.nativeapp.data

data class CommentReactionMeta(
    val likeCount: Int = 0,
    val dislikeCount: Int = 0,
    val viewerLiked: Boolean = false,
    val viewerDisliked: Boolean = false,
    val viewerLikeReactionId: String? = null,
    val viewerDislikeReactionId: String? = null,
)
