package ir.velravan.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.DownloadStore
import ir.velravan.nativeapp.data.PaywallException
import ir.velravan.nativeapp.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(context: Context) {
    /**
     * The application context is kept so this controller never holds an Activity.
     */
    private val appContext = context.applicationContext

    val prefs = AppPrefs(appContext)

    val downloads = DownloadStore(appContext)

    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val downloadProgress: SnapshotStateMap<String, Int> = mutableStateMapOf()

    val savedOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    private var pendingDownloadSong: Song? = null

    var onRequestStoragePermission: (() -> Unit)? = null

    fun toggleSave(song: Song) {
        if (!isAuthenticated()) {
            requestLogin(
                "برای ذخیره کردن وارد شوید",
                "با ورود به حساب، آهنگ‌ها را ذخیره کنید و بعدا گوش دهید."
            )
            return
        }

        // Optimistic update: the UI flips at once and is reverted below if persisting fails.
        val newValue = !isSaved(song)
        savedOverrides[song.id] = newValue
        scope.launch {
            if (!persistSaveToggle(song, newValue)) {
                savedOverrides[song.id] = !newValue
            }
        }
    }

    fun sendComment(song: Song, text: String) {
        val clean = text.trim()
        if (clean.isBlank()) return
        if (!isAuthenticated()) {
            requestLogin("برای ارسال کامنت وارد شوید", "برای ارسال نظر درباره آهنگ‌ها وارد حساب کاربری شوید.")
            return
        }
        scope.launch {
            sendingComment = true
            try {
                val ok = withContext(Dispatchers.IO) { commentsRepo.postComment(song.id, clean) }
                if (ok) {
                    showToast("کامنت ثبت شد.")
                    loadComments(song, force = true)
                } else {
                    showToast("ارسال کامنت انجام نشد.")
                }
            } catch (e: Exception) {
                showToast(e.message ?: "ارسال کامنت انجام نشد.")
            } finally {
                // Reset in finally so a thrown error cannot leave sending stuck on.
                sendingComment = false
            }
        }
    }

    fun downloadSong(song: Song) {
        if (downloadProgress.containsKey(song.id)) return
        if (downloadedSongs.any { it.id == song.id }) {
            showToast("این آهنگ قبلاً دانلود شده است.")
            return
        }
        // Up to Android 9 writing to shared storage needs the runtime permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            val granted = ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // Only one request is remembered; a second one before the permission result
                // replaces it.
                pendingDownloadSong = song
                onRequestStoragePermission?.invoke()
                return
            }
        }

        if (!isAuthenticated()) {
            requestLogin(
                "برای دانلود آهنگ وارد شوید",
                "با ورود به حساب کاربری می‌توانید آهنگ‌ها را دانلود کنید و بدون اینترنت گوش بدهید."
            )
            return
        }

        if (!hasActiveSubscription) {
            paywallForDownload = true
            paywallOpen = true
            return
        }

        // Set before launching so a second tap is rejected by the in-progress check until this
        // download ends.
        downloadProgress[song.id] = 0
        scope.launch {
            try {
                showToast("دانلود آغاز شد...")
                val playback = withContext(Dispatchers.IO) { playbackRepo.fetchPlaybackUrls(song) }
                val best = playback.best ?: throw IllegalStateException("لینک دانلود دریافت نشد.")
                val localPath = withContext(Dispatchers.IO) { downloadUseCase.downloadSong(song, best) }
                if (localPath == null) {
                    showToast("دانلود انجام نشد.")
                } else {
                    downloadProgress[song.id] = 100
                    downloadedSongs = downloads.list()
                    showToast("آهنگ دانلود شد و در بخش دانلودها ذخیره شد.")
                    // Keeps the entry at 100 for 700 ms so the finished state is visible before
                    // the finally block removes it.
                    delay(700)
                }
            } catch (e: Exception) {
                // A paywall failure sets the limit flag both in memory and in prefs, and opens the
                // paywall.
                if (e is PaywallException) {
                    hasLimitHit = true
                    prefs.hasLimitHit = true
                    paywallOpen = true
                } else {
                    showToast(e.message ?: "دانلود انجام نشد.")
                }
            } finally {
                // Runs on success, failure and paywall alike, so the same song can be downloaded
                // again later.
                downloadProgress.remove(song.id)
            }
        }
    }

    fun isDownloaded(song: Song): Boolean = downloadedSongs.any { it.id == song.id }

    fun onStoragePermissionResult(granted: Boolean) {
        val pending = pendingDownloadSong
        // Cleared before retrying, since downloadSong may store the same song again.
        pendingDownloadSong = null
        if (granted && pending != null) {
            downloadSong(pending)
        } else if (!granted) {
            showToast("برای ذخیره آهنگ، اجازه دسترسی به حافظه لازم است.")
        }
    }

    fun loadDownloadedSongs() {
        downloadedSongs = downloads.list()
    }

    fun removeDownloadedSong(song: Song) {
        scope.launch {
            val removed = withContext(Dispatchers.IO) {
                downloadUseCase.removeDownloadedSong(song)
            }
            // Refreshed even when removal fails, so the list matches what is on disk.
            downloadedSongs = downloads.list()
            showToast(if (removed) "آهنگ دانلودشده حذف شد." else "حذف آهنگ انجام نشد.")
        }
    }

}
