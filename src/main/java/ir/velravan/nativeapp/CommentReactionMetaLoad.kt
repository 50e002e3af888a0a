/*
 * Fetches a comment's reactions and parses them into metadata relative to uid.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.CommentReactionMeta
import ir.velravan.nativeapp.data.ContentRepository

suspend fun AppController.commentReactionMetaLoad(item: CommentItem, uid: String): CommentReactionMeta? {
    // A failure in either the network call or the parsing is caught here and turns into a null
    // result.
    return runCatching {
        ContentRepository.parseCommentReactionMeta(
            api.listCommentReactions(item.id, prefs.authToken),
            uid
        )
    }.getOrNull()
}
