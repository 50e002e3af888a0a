package ir.velravan.nativeapp

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the AppController class: the song reaction code.
// It covers the like, dislike and emoji reaction toggles and the loading and
// submitting of emoji statistics. The members used here that are declared
// elsewhere in the class are:
//   val profile: UserProfile?
//   var emojiStats: List<EmojiStat> (private set)
//   var emojiStatsLoading: Boolean (private set)
//   var emojiSubmitting: Boolean (private set)
//   val isAuthenticated: Boolean
//   fun requestLogin(title: String, description: String)
//   fun showToast(message: String)
//   fun loadComments(song: Song, force: Boolean = false)
class AppController {
    private var emojiFor: String? = null
    /**
     * SupervisorJob keeps one failed request from cancelling the others. Main makes the override
     * maps and state fields get written on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Local like/save/dislike states that take precedence over the values in Song
    private val dislikedOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    private val likedOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    private val savedOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /**
     * A missing override means no local change, so the server value from Song is used.
     */
    fun isLiked(song: Song): Boolean = likedOverrides[song.id] ?: song.isLiked
    fun isSaved(song: Song): Boolean = savedOverrides[song.id] ?: song.isSaved
    fun isDisliked(song: Song): Boolean = dislikedOverrides[song.id] ?: song.isDisliked

    fun toggleLike(song: Song) {
        if (!isAuthenticated) {
            requestLogin(
                "برای لایک کردن وارد شوید",
                "با ورود به حساب، آهنگ‌های مورد علاقه‌تان را ذخیره کنید."
            )
            return
        }
        val next = !isLiked(song)
        likedOverrides[song.id] = next
        // Liking clears a dislike so the two states never show together.
        if (next) {
            dislikedOverrides[song.id] = false
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ContentRepository.toggleLike(song) }
            } catch (e: Exception) {
                // !next is the value before the tap.
                likedOverrides[song.id] = !next
                showToast(e.message ?: "خطا در ثبت لایک")
            }
        }
    }

    fun toggleDislike(song: Song) {
        if (!isAuthenticated) {
            requestLogin(
                "برای ثبت نظر وارد شوید",
                "برای ثبت نظر درباره آهنگ‌ها وارد حساب کاربری شوید."
            )
            return
        }
        val next = !isDisliked(song)
        dislikedOverrides[song.id] = next
        // Disliking clears a like for the same reason.
        if (next) {
            likedOverrides[song.id] = false
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ContentRepository.dislike(song) }
                showToast(if (next) "نظر منفی ثبت شد." else "نظر منفی برداشته شد.")
            } catch (e: Exception) {
                dislikedOverrides[song.id] = !next
                showToast(e.message ?: "خطا در ثبت نظر")
            }
        }
    }

    fun reactToSong(song: Song, emoji: String) {
        if (!isAuthenticated) {
            requestLogin(
                "برای ثبت واکنش وارد شوید",
                "برای ثبت واکنش روی آهنگ‌ها وارد حساب کاربری شوید."
            )
            return
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ContentRepository.react(song, emoji) }
                showToast("ری‌اکشن ثبت شد.")
                // Forced so the stats already loaded for this song are refreshed.
                loadEmojiStats(song, force = true)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در ثبت واکنش")
            }
        }
    }

    fun loadEmojiStats(song: Song, force: Boolean = false) {
        // Skips the fetch when this song's stats are already shown or a load is in flight. Force
        // bypasses this so a fresh reaction shows up.
        if (!force && emojiFor == song.id && (emojiStats.isNotEmpty() || emojiStatsLoading)) return
        // Set before the launch so that a response arriving after the user moved to another song
        // is dropped at the check below.
        emojiFor = song.id
        scope.launch {
            emojiStatsLoading = true
            try {
                val root = withContext(Dispatchers.IO) { ContentRepository.getEmojis(song) }
                val profileId = profile?.id
                // Stale responses for an earlier song are discarded.
                if (emojiFor == song.id) {
                    emojiStats = ContentRepository.parseEmojiStats(root, profileId)
                }
            } catch (e: Exception) {
                // On failure, stats already shown stay as they are.
                if (emojiFor == song.id && emojiStats.isEmpty()) emojiStats = emptyList()
            } finally {
                emojiStatsLoading = false
            }
        }
    }

    fun submitEmoji(song: Song, emoji: String) {
        // Checked before the login prompt, so taps during a submission do nothing.
        if (emojiSubmitting) return
        if (!isAuthenticated) {
            requestLogin(
                "برای ثبت ری‌اکشن وارد شوید",
                "برای ثبت ری‌اکشن روی آهنگ‌ها وارد حساب کاربری شوید."
            )
            return
        }

        // Set before launching so that a second tap returns at the guard above while the request
        // runs.
        emojiSubmitting = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ContentRepository.submitEmoji(song, emoji) }
                showToast("ری‌اکشن ثبت شد.")
                loadEmojiStats(song, force = true)
            } catch (e: Exception) {
                showToast(e.message ?: "ثبت ری‌اکشن با خطا مواجه شد.")
            } finally {
                emojiSubmitting = false
            }
        }
    }

}
