package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    private val scope: CoroutineScope,
) {
    private var commentsFor: String? = null

    fun loadComments(song: Song, force: Boolean) {
        loadEmojiStats(song)
        // Skip reloading when this song's comments are already shown
        if (!force && commentsFor == song.id && playerComments.isNotEmpty()) return
        commentsFor = song.id
        scope.launch {
            playerCommentsLoading = true
            playerCommentsError = null
            try {
                val root = withContext(Dispatchers.IO) {
                    backend.fetchComments(song.id)
                }
                val parsed = ContentRepository.parseComments(root)
                playerComments = enrichComments(parsed)
            } catch (e: Exception) {
                playerCommentsError = e.message
                    ?: "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0627\u0645\u0646\u062a\u200c\u0647\u0627"
            } finally {
                // Runs after success and failure alike, so the loading flag is always cleared.
                playerCommentsLoading = false
            }
        }
    }

    private suspend fun enrichComments(comments: List<CommentItem>): List<CommentItem> = coroutineScope {
        val user = profile
        // With no profile the lookup is sent an empty viewer id.
        val userId = user?.id.orEmpty()
        // Comments are enriched five at a time, each batch in parallel
        comments.chunked(5).flatMap { chunk ->
            chunk.map { comment ->
                async(Dispatchers.IO) {
                    // Fall back to a support-meta lookup only when the payload carries no profile data.
                    val needsEnrich = comment.avatarEmoji == null && comment.frameId == null && comment.supportTitle == null
                    // A failed lookup counts as no metadata, so one bad user cannot fail the whole
                    // list.
                    val meta = if (!needsEnrich) null else comment.userId?.let { uid ->
                        runCatching { backend.supportMeta(uid, userId) }.getOrNull()
                    }
                    // Fields from the payload always win over looked-up ones. sortCategory comes
                    // only from the lookup, so it is null whenever no lookup ran.
                    comment.copy(
                        avatarEmoji = comment.avatarEmoji ?: meta?.avatarEmoji,
                        avatarImage = comment.avatarImage ?: meta?.avatarImage,
                        frameId = comment.frameId ?: meta?.selectedFrame,
                        frameLevel = comment.frameLevel ?: meta?.frameLevel,
                        supportTitle = comment.supportTitle ?: meta?.level?.title,
                        supportLevel = comment.supportLevel ?: meta?.level?.key?.name,
                        sortCategory = meta?.sortCategory,
                    )
                }
            }.awaitAll()
        }
    }
}
