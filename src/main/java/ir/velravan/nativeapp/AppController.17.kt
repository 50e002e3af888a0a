package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PlaylistDetail
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppController(
    val prefs: AppPrefs,
    private val scope: CoroutineScope,
) {
    // ── مدیریت پلی‌لیست ───────────────────────────────────────────────────
    fun deletePlaylist(id: String, onDone: (Boolean) -> Unit = {}) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                deletePlaylistOnServer(id)
            }
            if (ok) {
                showToast("پلی‌لیست با موفقیت حذف شد.")
                // The list is filtered locally first so it updates before the reload finishes.
                setMyPlaylists(myPlaylists.filterNot { it.id == id })
                // If the open detail is the deleted playlist, it is popped from the stack and
                // cleared so it is not left on screen.
                if (playlistDetail?.id == id) {
                    setDetailStack(detailStack.dropLast(1))
                    setPlaylistDetail(null)
                }
                loadMyPlaylists()
            } else {
                showToast("حذف پلی‌لیست با خطا مواجه شد.")
            }
            onDone(ok)
        }
    }

    fun togglePlaylistFollow(onDone: (Boolean) -> Unit = {}) {
        val detail = playlistDetail ?: return
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                togglePlaylistFollowOnServer(detail)
            }
            if (ok) {
                // Flips the snapshot taken before the request, so the new state is the opposite of
                // what the server was asked to toggle.
                setPlaylistDetail(detail.copy(isFollowing = !detail.isFollowing))
                showToast(if (playlistDetail?.isFollowing == true) "پلی‌لیست دنبال شد." else "از پلی‌لیست خارج شدید.")
            } else {
                showToast("عملیات انجام نشد.")
            }
            onDone(ok)
        }
    }

    // ── مدیریت پروفایل ─────────────────────────────────────────────────────
    fun loadProfile() {
        if (!isAuthenticated) return
        scope.launch {
            setProfileLoading(true)
            setProfileError(null)
            try {
                val responseRoot = withContext(Dispatchers.IO) { fetchProfileRoot() }
                val profile = ContentRepository.parseProfile(responseRoot)
                setProfile(profile)
                val sub = profile.subscription
                // Only an active subscription clears the limit flag, both in memory and in prefs.
                // Otherwise the stored flag is left as it was.
                if (sub != null && sub.isActive) {
                    setHasLimitHit(false)
                    prefs.setHasLimitHit(false)
                }
                profile.avatarUrl?.let { setPendingAvatarUrl(it) }
            } catch (e: Exception) {
                setProfileError(e.message ?: "خطا در دریافت اطلاعات کاربری")
            } finally {
                // This runs even when the fetch or parse throws, so loading never stays stuck on.
                setProfileLoading(false)
            }
        }
    }

    fun saveProfile(firstName: String, name: String, city: String, sex: String?, birthIso: String?) {
        if (firstName.isBlank()) {
            showToast("نام کاربری نمی تواند خالی باشد")
            return
        }
        scope.launch {
            setProfileSaving(true)
            try {
                val p = profile
                val body = JSONObject().apply {
                    put("firstName", firstName.trim())
                    // The same trimmed first name is sent as both firstName and username.
                    put("username", firstName.trim())
                    put("lastName", p?.lastName ?: "")
                    put("name", name.trim())
                    put("preferences", JSONObject())
                    if (city.isNotBlank()) put("city", city.trim())
                    if (!sex.isNullOrBlank()) put("sex", sex)
                    if (!birthIso.isNullOrBlank()) put("birth", birthIso)

                    // A newly chosen avatar takes precedence over the one already on the profile,
                    // and no "profile" key is sent when neither exists.
                    val mediaId = pendingAvatarMediaId ?: p?.avatarMediaId
                    if (!mediaId.isNullOrBlank()) put("profile", mediaId)
                }
                withContext(Dispatchers.IO) { sendProfileUpdate(body) }
                showToast("تغییرات با موفقیت ذخیره شد")
                // Reloading refreshes the profile and any avatar URL from the server after a
                // successful save.
                loadProfile()
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در ذخیره تغییرات")
            } finally {
                setProfileSaving(false)
            }
        }
    }

}
