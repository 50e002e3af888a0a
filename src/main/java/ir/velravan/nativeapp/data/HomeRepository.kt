/*
 * Turns the home-screen JSON response into a HomeData value, and also parses trend arrays and
 * single song, playlist and artist objects. parseHome unwraps an optional "data" object. It then
 * sends each named array through list helpers that call the per-item parsers and skip entries that
 * are not objects or that the parser rejects. Some sections try a chain of keys and keep the first
 * non-empty result. Media links go through mediaUrl, artist names through artistNames, and comment
 * arrays go to ContentRepository.parseComment after the objects extension from JsonUtils filters
 * them.
 */
package ir.velravan.nativeapp.data

import org.json.JSONArray
import org.json.JSONObject

object HomeRepository {
    fun parseHome(root: JSONObject): HomeData {
        // Accepts both a wrapped response {"data": {...}} and a bare payload; without the fallback
        // a bare payload would give an empty HomeData.
        val data = root.optJSONObject("data") ?: root

        // The hero row tries "turkishPlaylists", then "innerMoodsPlaylists", then "popPlaylists",
        // moving on when a key is absent or all its entries are rejected; it is empty only when
        // all three produce nothing.
        val hero = playlistList(data.optJSONArray("turkishPlaylists"))
            .ifEmpty { playlistList(data.optJSONArray("innerMoodsPlaylists")) }
            .ifEmpty { playlistList(data.optJSONArray("popPlaylists")) }

        // popularLocal uses the same first-non-empty chain over three song keys; every other field
        // reads a single key and is an empty list when that key is missing or not an array.
        return HomeData(
            hero = hero,
            newSpecial = songList(data.optJSONArray("newSpecialMusics")),
            localArtists = artistList(data.optJSONArray("localArtists")),
            foreignArtists = artistList(data.optJSONArray("foreignArtists")),
            rapArtists = artistList(data.optJSONArray("rapArtists")),
            newLocal = songList(data.optJSONArray("newLocalMusics")),
            newForeign = songList(data.optJSONArray("newForeignMusics")),
            popularLocal = songList(data.optJSONArray("popularPersianMusics"))
                .ifEmpty { songList(data.optJSONArray("popularLocalMusics")) }
                .ifEmpty { songList(data.optJSONArray("popularMusics")) },
            popularForeign = songList(data.optJSONArray("popularForeignMusics")),
            newRap = songList(data.optJSONArray("newRapMusics")),
            userRecomLocal = songList(data.optJSONArray("userRecomLocalMusics")),
            userRecomForeign = songList(data.optJSONArray("userRecomForeignMusics")),
            thisIs = playlistList(data.optJSONArray("thisIsPlaylists")),
            localPlaylists = playlistList(data.optJSONArray("localPlaylists")),
            foreignPlaylists = playlistList(data.optJSONArray("foreignPlaylists")),
            recommendedPlaylists = playlistList(data.optJSONArray("recommendedPlaylists")),
            instrumentalPlaylists = playlistList(data.optJSONArray("instrumentalPlaylists")),
            moods = playlistList(data.optJSONArray("moodsPlaylists")),
            remix = songList(data.optJSONArray("remixMusics")),
            anonymousComments = commentList(data.optJSONArray("anonymousComments"), anonymous = true),
            userComments = commentList(data.optJSONArray("comments"), anonymous = false),
        )
    }

    /**
     * Trend entries are either a song object or a wrapper {"item": song, "total": n}; for example
     * {"item":{"id":"7"},"total":40} gives song 7 with playCount 40.
     */
    fun parseTrend(array: JSONArray): List<Song> {
        val out = mutableListOf<Song>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val item = obj.optJSONObject("item") ?: obj
            val song = song(item) ?: continue
            // A missing total reads as -1, so the song keeps the playCount it parsed itself; a
            // total of 0 does override it.
            val total = obj.optInt("total", -1)
            out += if (total >= 0) song.copy(playCount = total) else song
        }
        return out
    }

    /**
     * Returns null for a missing key, JSON null, blank text or the literal text "null"; numbers
     * become their string form, so an id of 42 becomes "42". Unlike the top-level version,
     * "undefined" passes through here.
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        when (val v = opt(key)) {
            null, JSONObject.NULL -> null
            else -> v.toString().takeIf { it.isNotBlank() && it != "null" }
        }

    /**
     * Numbers are truncated toward zero, so 3.9 gives 3; numeric strings are parsed, while "12.5",
     * booleans or absent keys give null.
     */
    private fun JSONObject.intOrNull(key: String): Int? =
        when (val v = opt(key)) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }

    /**
     * Matched case-insensitively anywhere in a URL, so any link whose path merely contains one of
     * these words is dropped.
     */
    private val junkUrlParts = listOf("null", "undefined", "placeholder")

    // رابط مدیا می‌تواند رشته یا آبجکت `{ directLink, s3Link }` باشد
    fun mediaUrl(value: Any?): String? {
        fun clean(url: String): String? =
            url.takeIf { candidate -> junkUrlParts.none { candidate.contains(it, ignoreCase = true) } }
        // Plain-string links are trimmed, and blank ones are rejected before the junk check.
        fun good(url: String?): String? {
            val trimmed = url?.trim() ?: return null
            if (trimmed.isBlank()) return null
            return clean(trimmed)
        }
        // For an object the keys are tried in the listed order and the first non-junk value wins,
        // so a junk "directLink" falls through to "s3Link"; these values are not trimmed. Numbers,
        // arrays and other types give null.
        return when (value) {
            null, JSONObject.NULL -> null
            is String -> good(value)
            is JSONObject -> listOf("directLink", "s3Link", "directExternalLink", "externalLink", "url", "src", "fileUrl", "path")
                .firstNotNullOfOrNull { key -> value.stringOrNull(key)?.let(::clean) }
            else -> null
        }
    }

    /**
     * Entries may be objects with a "name" or bare strings; objects without a usable name and
     * other element types are skipped, and a null array gives an empty list.
     */
    private fun JSONArray?.artistNames(): List<String> {
        val array = this ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until array.length()) {
            when (val value = array.opt(i)) {
                is JSONObject -> value.stringOrNull("name")?.let(out::add)
                is String -> out += value
            }
        }
        return out
    }

    fun song(obj: JSONObject): Song? {
        // The id comes from the first usable of "id", "_id" and "musicId"; with none, the song is
        // dropped by the callers.
        val id = obj.stringOrNull("id") ?: obj.stringOrNull("_id") ?: obj.stringOrNull("musicId") ?: return null
        // The local stringOrNull already rejects "null" but not "undefined", so both sentinel ids
        // are checked here.
        if (id == "null" || id == "undefined") return null
        // A missing name falls back to a fixed default title and a missing duration to 0;
        // playCount falls back to "currentListeners" and stays null when neither is present.
        return Song(
            id = id,
            title = obj.stringOrNull("name") ?: "موزیک",
            coverUrl = mediaUrl(obj.opt("cover")),
            artistNames = obj.optJSONArray("artist").artistNames(),
            duration = obj.intOrNull("duration") ?: 0,
            playCount = obj.intOrNull("playCount") ?: obj.intOrNull("currentListeners"),
            isLiked = obj.optBoolean("isLiked", false),
            versionType = obj.stringOrNull("versionType"),
        )
    }

    /**
     * Keeps input order and drops entries that are not objects or that song() rejects; a null
     * array gives an empty list.
     */
    private fun songList(array: JSONArray?): List<Song> {
        if (array == null) return emptyList()
        val out = mutableListOf<Song>()
        for (i in 0 until array.length()) array.optJSONObject(i)?.let(::song)?.let(out::add)
        return out
    }

    fun playlist(obj: JSONObject): PlaylistItem? {
        // Only "id" and "_id" are accepted here, and there is no "undefined" check, unlike song().
        val id = obj.stringOrNull("id") ?: obj.stringOrNull("_id") ?: return null
        return PlaylistItem(
            id = id,
            title = obj.stringOrNull("name") ?: "پلی‌لیست",
            coverUrl = mediaUrl(obj.opt("cover")),
            playCount = obj.intOrNull("playCount"),
            hasChild = obj.optBoolean("hasChild", false),
        )
    }

    /**
     * Same skipping and ordering rule as songList, using playlist().
     */
    private fun playlistList(array: JSONArray?): List<PlaylistItem> {
        if (array == null) return emptyList()
        val out = mutableListOf<PlaylistItem>()
        for (i in 0 until array.length()) array.optJSONObject(i)?.let(::playlist)?.let(out::add)
        return out
    }

    fun artist(obj: JSONObject): ArtistItem? {
        val id = obj.stringOrNull("id") ?: obj.stringOrNull("_id") ?: return null
        return ArtistItem(
            id = id,
            name = obj.stringOrNull("name") ?: "هنرمند",
            coverUrl = mediaUrl(obj.opt("cover")),
            totalPlays = obj.intOrNull("totalPlays"),
        )
    }

    /**
     * Same skipping and ordering rule as songList, using artist().
     */
    private fun artistList(array: JSONArray?): List<ArtistItem> {
        if (array == null) return emptyList()
        val out = mutableListOf<ArtistItem>()
        for (i in 0 until array.length()) array.optJSONObject(i)?.let(::artist)?.let(out::add)
        return out
    }

    /**
     * objects() removes non-object entries, the anonymous flag is passed unchanged for every
     * entry, and null results from parseComment are dropped.
     */
    private fun commentList(array: JSONArray?, anonymous: Boolean): List<CommentItem> {
        if (array == null) return emptyList()
        val out = mutableListOf<CommentItem>()
        for (obj in array.objects()) {
            ContentRepository.parseComment(obj, anonymous)?.let(out::add)
        }
        return out
    }
}
