/*
 * Deletes the comment reaction with the given id and returns the API's boolean result.
 */
package ir.velravan.nativeapp

suspend fun AppController.commentReactionDelete(oppositeId: String): Boolean {
    return api.deleteCommentReaction(prefs.authToken, oppositeId)
}
