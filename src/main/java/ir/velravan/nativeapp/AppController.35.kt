package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.CommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    private val scope: CoroutineScope
) {

    fun toggleCommentReaction(comment: CommentItem, like: Boolean) {
        if (!isAuthenticated()) {
            requestLogin(
                "ورود لازم است",
                "برای لایک یا دیسلایک کامنت باید وارد حساب کاربری خود شوید."
            )
            return
        }
        // Only one reaction request runs at a time across all comments, so a tap on any comment is
        // dropped while another is pending.
        if (commentReactionBusyId != null) return

        val previousLiked = comment.viewerLiked
        val previousDisliked = comment.viewerDisliked
        // Tapping the reaction already held clears both flags; tapping the other one switches to
        // it.
        val nextLiked = like && !previousLiked
        val nextDisliked = !like && !previousDisliked

        fun updateLocalComment(item: CommentItem): CommentItem {
            if (item.id != comment.id) return item
            // Counts come from the snapshot passed in, not the list item. For example, likeCount 5
            // with viewerLiked set, then like is tapped, gives 4.
            val nextLikeCount = when {
                like && !previousLiked -> comment.likeCount + 1
                // Clamped so a stale or zero count never goes negative.
                like && previousLiked -> (comment.likeCount - 1).coerceAtLeast(0)
                !like && previousLiked -> (comment.likeCount - 1).coerceAtLeast(0)
                else -> comment.likeCount
            }
            val nextDislikeCount = when {
                !like && !previousDisliked -> comment.dislikeCount + 1
                !like && previousDisliked -> (comment.dislikeCount - 1).coerceAtLeast(0)
                like && previousDisliked -> (comment.dislikeCount - 1).coerceAtLeast(0)
                else -> comment.dislikeCount
            }
            return item.copy(
                likeCount = nextLikeCount,
                dislikeCount = nextDislikeCount,
                viewerLiked = nextLiked,
                viewerDisliked = nextDisliked
            )
        }

        // Optimistic update; rolled back by restoreCommentReaction if the request fails.
        playerComments = playerComments.map(::updateLocalComment)
        commentReactionBusyId = comment.id

        scope.launch {
            try {
                val userId = resolveUserId()
                if (userId.isBlank()) {
                    requestLogin(
                        "ورود لازم است",
                        "برای لایک یا دیسلایک کامنت باید وارد حساب کاربری خود شوید."
                    )
                    // The optimistic update is already applied, so it must be undone here.
                    restoreCommentReaction(comment)
                    return@launch
                }

                val meta = withContext(Dispatchers.IO) {
                    loadReactionMeta(comment, userId)
                }
                // Server metadata wins, and the snapshot's ids are used only when it is null.
                val likeReactionId = meta?.viewerLikeReactionId ?: comment.viewerLikeReactionId
                val dislikeReactionId = meta?.viewerDislikeReactionId ?: comment.viewerDislikeReactionId
                val reactionIdToRemove = if (like) likeReactionId else dislikeReactionId
                val oppositeReactionId = if (like) dislikeReactionId else likeReactionId

                // An existing reaction of the tapped kind means this tap removes it.
                if (reactionIdToRemove != null) {
                    val removed = withContext(Dispatchers.IO) {
                        removeReaction(reactionIdToRemove)
                    }
                    // Throwing routes the failure through catch, which rolls back the list.
                    if (!removed) error("حذف واکنش انجام نشد.")
                    showToast(if (like) "لایک برداشته شد." else "دیسلایک برداشته شد.")
                } else {
                    // The opposite reaction's removal result is not checked before setting the new
                    // one.
                    if (oppositeReactionId != null) {
                        withContext(Dispatchers.IO) {
                            removeOppositeReaction(oppositeReactionId)
                        }
                    }

                    withContext(Dispatchers.IO) {
                        setReaction(comment, userId, like)
                    }
                    showToast(if (like) "لایک شد." else "دیسلایک شد.")
                }
            } catch (error: Exception) {
                restoreCommentReaction(comment)
                showToast(error.message ?: if (like) "لایک با خطا مواجه شد." else "دیسلایک با خطا مواجه شد.")
            } finally {
                // Runs on success, failure and early return alike, so the busy lock is always
                // released.
                commentReactionBusyId = null
            }
        }
    }

    /**
     * Replaces the whole item with the pre-tap snapshot, overwriting any other change made to it
     * since.
     */
    private fun restoreCommentReaction(original: CommentItem) {
        playerComments = playerComments.map { item ->
            if (item.id == original.id) original else item
        }
    }

}
