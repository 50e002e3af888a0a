package ir.velravan.nativeapp

import android.content.Context
import android.util.Base64
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.stringOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppController(private val activity: MainActivity) {
    companion object

    private val prefs = activity.getSharedPreferences("velravan", Context.MODE_PRIVATE)
    private val downloader = Downloader(activity)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main lets UI updates run
     * after each withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val player = PlaybackController(activity)

    private var suggestedFor: String? = null

    fun removeCachedSong(song: Song) {
        scope.launch {
            withContext(Dispatchers.IO) { Downloader.deleteCachedSong(song) }
            refreshCachedSongs()
            showToast("کش آهنگ پاک شد.")
        }
    }

    fun clearAllDownloads() {
        scope.launch {
            withContext(Dispatchers.IO) { downloader.deleteAllDownloads() }
            setDownloadedSongs(emptyList())
            showToast("همه آهنگ\u200cهای دانلودشده حذف شدند.")
        }
    }

    fun clearAllCachedSongs() {
        scope.launch {
            withContext(Dispatchers.IO) { Downloader.deleteAllCachedFiles() }
            refreshCachedSongs()
            showToast("همه کش\u200cهای آهنگ پاک شدند.")
        }
    }

    fun addSongToPlaylist(playlistId: String, song: Song) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                val baseUrl = prefs.getString("base_url", "") ?: ""
                val user = prefs.getString("username", "") ?: ""
                val pass = prefs.getString("password", "") ?: ""
                // Reports failure without a network call unless all three settings are non-blank.
                if (baseUrl.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
                    ContentRepository.addSongToPlaylist(baseUrl, user, pass, playlistId, song.id, song.title, song.artist, song.cover, cookies())
                } else false
            }
            showToast(if (ok) "به پلی\u200cلیست اضافه شد." else "افزودن به پلی\u200cلیست انجام نشد.")
        }
    }

    fun loadSuggested(song: Song) {
        // suggestedFor is set before the request starts, so repeat calls for the same id while
        // loading are ignored.
        if (suggestedFor == song.id) return
        suggestedFor = song.id
        // Clears the previous song's suggestions at once rather than after the fetch.
        setSuggestedSongs(emptyList())
        scope.launch {
            setSuggestedLoading(true)
            try {
                val root = withContext(Dispatchers.IO) {
                    val baseUrl = prefs.getString("base_url", "") ?: ""
                    val user = prefs.getString("username", "") ?: ""
                    val pass = prefs.getString("password", "") ?: ""
                    ContentRepository.fetchSimilar(baseUrl, user, pass, song.id, cookies())
                }
                setSuggestedSongs(ContentRepository.parseSongs(root))
            } catch (_: Exception) {
                setSuggestedSongs(emptyList())
            } finally {
                setSuggestedLoading(false)
            }
        }
    }

    fun goBackOrExit(): Boolean {
        // Back closes the full-screen player first and consumes the event.
        if (player.isFullScreen()) { player.closeFullScreen(); return true }
        return back()
    }

    /**
     * Reads the second dot-separated segment as unpadded URL-safe Base64 JSON and tries three key
     * spellings. Returns null on a blank token, a missing segment or any decode or parse failure.
     */
    private fun sessionIdFromToken(token: String?): String? {
        if (token.isNullOrBlank()) return null
        return runCatching {
            val part = token.split(".").getOrNull(1) ?: return null
            val bytes = Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            json.stringOrNull("sessionID") ?: json.stringOrNull("sessionId") ?: json.stringOrNull("sid")
        }.getOrNull()
    }

    // Converts Persian and Arabic-Indic digits to ASCII and drops every non-digit character.
    private fun normalizeDigits(value: String): String = buildString {
        for (char in value) when (char.code) {
            in 0x06F0..0x06F9 -> append((char.code - 0x06F0 + '0'.code).toChar())
            in 0x0660..0x0669 -> append((char.code - 0x0660 + '0'.code).toChar())
            in 48..57 -> append(char)
        }
    }

    /**
     * Known total: more pages while (index + 1) * limit < total, e.g. total 45, limit 20 gives
     * true at index 1 (40) and false at index 2 (60). Otherwise a full page (count >= limit) is
     * taken to mean more may follow.
     */
    private fun pageHasMore(total: Int, index: Int, limit: Int, count: Int): Boolean = if (total > 0) (index + 1) * limit < total else count >= limit
}
