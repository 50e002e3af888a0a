package ir.velravan.nativeapp

import android.content.Context
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.arrayOrNull
import ir.velravan.nativeapp.data.objects
import ir.velravan.nativeapp.data.unwrapData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppController(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val prefs = AppPrefs(context)
    private val api = MelodiApi()
    companion object

    /**
     * Uses the profile already held when it has a non-blank id and calls the profile endpoint only
     * otherwise.
     */
    private suspend fun resolveUserId(): String {
        val fromProfile = getProfile()?.id.orEmpty()
        if (fromProfile.isNotBlank()) return fromProfile
        val json = withContext(Dispatchers.IO) { api.profile(prefs.authToken) }
        return ContentRepository.parseProfile(json).id
    }

    private suspend fun parseFollowedPlaylists(json: JSONObject): List<PlaylistItem> {
        // Accepts the list under "items" or "data"; with neither, the result is an empty list.
        val array = json.arrayOrNull("items") ?: json.arrayOrNull("data") ?: JSONArray()
        val out = mutableListOf<PlaylistItem>()
        array.objects().forEach { row ->
            when (val embedded = row.opt("playlist")) {
                is JSONObject -> ContentRepository.parsePlaylist(embedded)?.let(out::add)
                is String -> runCatching {
                    val detailJson = withContext(Dispatchers.IO) {
                        api.playlistDetail(embedded, prefs.authToken)
                    }
                    ContentRepository.parsePlaylist(detailJson.unwrapData(), embedded)?.let(out::add)
                }
            }
        }
        return out
    }
    fun createPlaylist(name: String, onDone: (Boolean) -> Unit = {}) {
        val n = name.trim()
        // A blank or whitespace-only name fails immediately, without launching a request.
        if (n.isBlank()) {
            onDone(false)
            return
        }
        scope.launch {
            setProfileSaving(true)
            try {
                val uid = getProfile()?.id?.takeIf { it.isNotBlank() } ?: run {
                    val profileJson = kotlinx.coroutines.withContext(Dispatchers.IO) {
                        api.profile(prefs.authToken)
                    }
                    ContentRepository.parseProfile(profileJson).id
                }
                val ok = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    api.createPlaylist(uid, n, prefs.authToken)
                }
                if (ok) {
                    showToast("پلی‌لیست ساخته شد.")
                    // Reloads the list only after a successful create.
                    loadMyPlaylists()
                } else {
                    showToast("ساخت پلی‌لیست انجام نشد.")
                }
                onDone(ok)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در ساخت پلی‌لیست")
                onDone(false)
            } finally {
                setProfileSaving(false)
            }
        }
    }
}
