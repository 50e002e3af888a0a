package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.stringOrNull
import ir.velravan.nativeapp.data.unwrapData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppController(
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
) {
    fun uploadAvatar(bytes: ByteArray, mimeType: String) {
        scope.launch {
            avatarUploading = true
            try {
                // Without a loaded profile the upload is sent with an empty user id.
                val userId = profile?.id.orEmpty()
                val root = withContext(Dispatchers.IO) { repo.uploadAvatar(userId, bytes, mimeType) }
                val mediaData = unwrapData(root)
                // Servers may return the identifier as "id" or "_id".
                val mediaId = mediaData.stringOrNull("id") ?: mediaData.stringOrNull("_id")
                pendingAvatarMediaId = mediaId
                // parseProfile expects a profile object, so the media data is wrapped under
                // "profile" to reuse its avatar URL parsing; without a URL the previous pending
                // value is kept.
                pendingAvatarUrl = ContentRepository.parseProfile(JSONObject().put("profile", mediaData)).avatarUrl
                    ?: pendingAvatarUrl
                showToast("تصویر پروفایل بارگذاری شد.")
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در بارگذاری تصویر")
            } finally {
                // Cleared on failure too, so the uploading state never sticks.
                avatarUploading = false
            }
        }
    }

    fun loadDevices() {
        if (!isAuthenticated) return
        scope.launch {
            devicesLoading = true
            devicesError = null
            try {
                val root = withContext(Dispatchers.IO) { repo.loadDevices() }
                // The session id from the stored token lets the parser flag the current device,
                // which revokeOtherDevices later relies on.
                devices = ContentRepository.parseSessions(root, sessionIdFromToken(prefs.authToken))
            } catch (e: Exception) {
                devicesError = e.message ?: "بارگذاری لیست دستگاه‌ها ناموفق بود."
            } finally {
                devicesLoading = false
            }
        }
    }

    fun revokeDevice(id: String) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) { repo.revokeDevice(id) }
            if (ok) {
                devices = devices.filterNot { it.id == id }
                showToast("دستگاه از حساب خارج شد.")
            } else {
                showToast("حذف دستگاه انجام نشد.")
            }
        }
    }

    fun revokeOtherDevices() {
        scope.launch {
            val ok = withContext(Dispatchers.IO) { repo.revokeOtherDevices() }
            if (ok) {
                // Only the entry flagged as current survives locally; nothing is removed if the
                // server call fails.
                devices = devices.filter { it.isCurrent }
                showToast("از همه دستگاه‌های دیگر خارج شدید.")
            } else {
                showToast("خروج از سایر دستگاه‌ها انجام نشد.")
            }
        }
    }

    fun loadLikedSongs() = loadActionSongs("like_music", true)

    fun loadSavedSongs() = loadActionSongs("save_music", false)

}
