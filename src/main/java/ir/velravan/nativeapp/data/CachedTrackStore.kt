/*
 * Keeps songs with remote audio in one JSON string preference. record rebuilds and rewrites the
 * whole list, list parses it back through ContentRepository.parseSong, and clear removes it.
 */
package ir.velravan.nativeapp.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Most-recent-first list of remote tracks, persisted as JSON in [AppPrefs] and capped at 100 entries. */
class CachedTrackStore(context: Context, private val prefs: AppPrefs) {
    private val appContext = context.applicationContext

    /**
     * Returns an empty list when nothing is stored or the JSON fails to parse, and silently skips
     * entries that parseSong rejects.
     */
    fun list(): List<Song> = prefs.cachedSongsJson?.let { json ->
        runCatching {
            JSONArray(json).objects().mapNotNull { ContentRepository.parseSong(it) }
        }.getOrDefault(emptyList())
    }.orEmpty()

    fun record(song: Song) {
        // Songs whose audio URL is missing, blank or not http(s) return early and leave the stored
        // list untouched.
        song.audioUrl?.takeIf {
            it.isNotBlank() && (it.startsWith("http://") || it.startsWith("https://"))
        } ?: return
        // Removing any same-id entry makes re-recording move a song to the front rather than
        // duplicate it; with 100 stored, a new song pushes out the oldest.
        val merged = (listOf(song) + list().filterNot { it.id == song.id }).take(100)
        prefs.cachedSongsJson = JSONArray(merged.map { it.toJson() }).toString()
    }

    fun clear() {
        prefs.cachedSongsJson = null
    }

    /**
     * A null playCount is written as 0, null optional fields are omitted, and podcast appears only
     * when podcastId is set.
     */
    private fun Song.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", title)
        put("duration", duration)
        put("playCount", playCount ?: 0)
        recentPlayCount?.let { put("recentPlayCount", it) }
        ownPlayCount?.let { put("ownPlayCount", it) }
        createdAt?.let { put("createdAt", it) }
        put("audioUrl", audioUrl)
        put("cover", coverUrl)
        put("artist", JSONArray(artistNames))
        put("artistIds", JSONArray(artistIds))
        if (podcastId != null) {
            put("podcast", JSONObject().apply {
                put("id", podcastId)
                put("name", podcastName)
            })
        }
    }
}
