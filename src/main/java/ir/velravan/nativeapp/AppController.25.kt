package ir.velravan.nativeapp

import android.app.Application
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.arrayOrNull
import ir.velravan.nativeapp.data.objects
import ir.velravan.nativeapp.data.stringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppController(
    application: Application,
) {
    private val prefs = AppPrefs(application)
    private val api = MelodiApi()
    private val scope = MainScope()

    // Looks the artist up in the signed-in user's follow list; returns [fallback] when that can't be determined.
    private suspend fun resolveArtistFollowing(artistId: String, fallback: Boolean): Boolean {
        // Signed-out users always read as not following, regardless of fallback.
        if (!isAuthenticated()) return false
        return try {
            val uid = getProfile()?.id?.takeIf { it.isNotBlank() } ?: run {
                val profile = withContext(Dispatchers.IO) { api.profile(prefs.authToken) }
                val parsed = ContentRepository.parseProfile(profile)
                // Caches the fetched profile only when nothing is stored yet, so an existing
                // profile is never overwritten.
                if (parsed.id.isNotBlank() && getProfile() == null) setProfile(parsed)
                parsed.id
            }
            if (uid.isBlank()) return fallback
            val follows = withContext(Dispatchers.IO) {
                // Only the first page of 100 follows is checked; an artist beyond it reads as not
                // followed.
                api.getJson("v0/follow", mapOf("user" to uid, "type" to "artist", "limit" to "100", "pageIndex" to "0"), prefs.authToken)
            }
            // The list may arrive under "items" or "data"; with neither, the result is false.
            val rows = follows.arrayOrNull("items") ?: follows.arrayOrNull("data") ?: JSONArray()
            // A row's artist may be a bare id string or an object carrying "id" or "_id".
            rows.objects().any { row ->
                when (val a = row.opt("artist")) {
                    is String -> a == artistId
                    is JSONObject -> (a.stringOrNull("id") ?: a.stringOrNull("_id")) == artistId
                    else -> false
                }
            }
        } catch (e: Exception) {
            // Any network or parse failure returns the caller's fallback.
            fallback
        }
    }

    fun toggleArtistFollow() {
        val detail = getArtistDetail() ?: return
        if (!isAuthenticated()) {
            requestLogin(
                "برای دنبال کردن هنرمند وارد شوید",
                "با ورود می\u200cتوانید هنرمندان مورد علاقه\u200cتان را دنبال کنید.",
            )
            return
        }
        if (getArtistFollowBusy()) return
        scope.launch {
            setArtistFollowBusy(true)
            val willFollow = !detail.isFollowing
            try {
                val ok = withContext(Dispatchers.IO) { sendFollowChange(detail) }
                // A rejected change goes through the same failure toast as an exception.
                if (!ok) throw IllegalStateException("عملیات ناموفق بود.")
                // An unknown count stays null; unfollowing at 0 stays 0.
                val nextCount = detail.followersCount?.let { current ->
                    if (willFollow) current + 1 else (current - 1).coerceAtLeast(0)
                }
                setArtistDetail(detail.copy(followersCount = nextCount, isFollowing = willFollow))
                if (willFollow) {
                    // Prepends only when absent, so the list never gets duplicates.
                    if (getFollowedArtists().none { it.id == detail.id }) {
                        setFollowedArtists(listOf(ArtistItem(detail.id, detail.name, detail.coverUrl, detail.totalPlays)) + getFollowedArtists())
                    }
                    showToast("دنبال شد.")
                } else {
                    setFollowedArtists(getFollowedArtists().filterNot { it.id == detail.id })
                    showToast("دیگر دنبال نمی\u200cکنید.")
                }
            } catch (e: Exception) {
                showToast("عملیات ناموفق بود.")
            } finally {
                // Cleared even on failure so later toggles are not blocked.
                setArtistFollowBusy(false)
            }
        }
    }

}
