/*
 * Fills in a comment's like and dislike counts and the viewer's own reactions from its fetched
 * reaction list.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.ContentRepository

internal suspend fun AppController.enrichComment(comment: CommentItem, viewer: String): CommentItem {
    // Any failure while loading reactions leaves the comment unchanged.
    val meta = runCatching {
        val raw = api.listCommentReactions(comment.id, prefs.authToken)
        ContentRepository.parseCommentReactionMeta(raw, viewer)
    }.getOrNull()
    // When meta is null, the comment comes back as given, with its counts and viewer flags
    // untouched.
    return if (meta == null) {
        comment
    } else {
        // copy keeps every other field, such as id, and replaces only the six reaction fields.
        comment.copy(
            likeCount = meta.likeCount,
            dislikeCount = meta.dislikeCount,
            viewerLiked = meta.viewerLiked,
            viewerDisliked = meta.viewerDisliked,
            viewerLikeReactionId = meta.viewerLikeReactionId,
            viewerDislikeReactionId = meta.viewerDislikeReactionId
        )
    }
}
