/*
 * Posts a reaction on a comment for the given uid, sending "like" when like is true and "dislike"
 * otherwise, and returns the API's JSON reply.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.CommentItem

import org.json.JSONObject

suspend fun AppController.commentReactionCreate(comment: CommentItem, uid: String, like: Boolean): JSONObject {
    return api.createCommentReaction(
        prefs.authToken,
        comment.id,
        uid,
        if (like) "like" else "dislike"
    )
}
