/*
 * Turns loosely shaped JSON responses into the app's model objects and supplies Jalali date
 * helpers for display. Each parser tries several alternative keys in order and fills gaps with
 * defaults or Persian placeholder labels. A malformed item is dropped through a null return, and
 * the rest of the response still parses. List and page parsers look for an "items" or "data" array
 * and pass each object to the single-item parsers, which the composite parsers also reuse. Date
 * functions accept ISO strings, convert Gregorian to Jalali with integer arithmetic and render
 * Persian digits; parse failures give null, an empty string or a dash.
 */
package ir.velravan.nativeapp.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: every function reads only its arguments, the clock or system time zone, and
 * the fixed month-name list.
 */
object ContentRepository {
    /**
     * Returns null when no id is found; fallbackId is used only after "id", "_id" and "musicId"
     * are all absent.
     */
    fun parseSong(obj: JSONObject, fallbackId: String? = null): Song? {
        val id = obj.stringOrNull("id") ?: obj.stringOrNull("_id") ?: obj.stringOrNull("musicId") ?: fallbackId ?: return null
        // The literal strings "null" and "undefined" are rejected as ids, so an object whose id
        // field holds that text yields no song.
        if (id == "null" || id == "undefined") return null

        val nestedPodcast = obj.objOrNull("podcast")
        // The song's own cover wins; the nested podcast's cover is tried only when mediaUrlOf
        // gives null for the first.
        val coverUrl = mediaUrlOf(obj.opt("cover")) ?: mediaUrlOf(nestedPodcast?.opt("cover"))
        val artistNames = artistNamesOf(obj.arrayOrNull("artist"))
        // An explicit "artistIds" array takes priority and keeps only non-blank entries; otherwise
        // ids are derived from the "artist" array.
        val artistIds = obj.arrayOrNull("artistIds")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx -> arr.optString(idx).takeIf { it.isNotBlank() } }
        } ?: artistIdsOf(obj.arrayOrNull("artist"))
        val syncedRaw = obj.arrayOrNull("syncedLyrics")
            ?: obj.arrayOrNull("syncLyrics")
        val parsedSynced = buildList {
            syncedRaw?.let { arr ->
                for (idx in 0 until arr.length()) {
                    // Entries that are not objects or lack a numeric time are skipped. Lines whose
                    // trimmed text is blank, or whose time is NaN or infinite, are also dropped.
                    val item = arr.optJSONObject(idx) ?: continue
                    val time = item.doubleOrNull("time") ?: continue
                    val text = item.stringOrNull("text")?.trim().orEmpty()
                    if (text.isNotBlank() && time.isFinite()) add(time to text)
                }
            }
        }
        // An empty lyric list gives maxTime 0.0, which leaves every time unscaled.
        val maxTime = parsedSynced.maxOfOrNull { it.first } ?: 0.0
        // Times count as milliseconds when the largest exceeds 1000, and the whole list is divided
        // together. For example, 1500 and 62000 become 1.5 and 62 seconds, while 12.5 and 300 stay
        // as seconds.
        val normalizedSynced = parsedSynced.map { (rawTime, text) ->
            val normalizedSeconds = if (maxTime > 1000) rawTime / 1000.0 else rawTime
            LyricLine(time = normalizedSeconds.toFloat(), text = text)
        }

        // "lyrics" may be a plain string, or an array of strings or of objects with "text". Array
        // elements are joined with a trailing newline each; a blank result, or any other type,
        // gives null.
        val lyricsText = when (val lyricsValue = obj.opt("lyrics")) {
            is String -> lyricsValue.takeIf { it.isNotBlank() }
            is JSONArray -> buildString {
                for (idx in 0 until lyricsValue.length()) {
                    val item = lyricsValue.opt(idx)
                    when (item) {
                        is String -> append(item).append('\n')
                        is JSONObject -> item.stringOrNull("text")?.let { append(it).append('\n') }
                    }
                }
            }.takeIf { it.isNotBlank() }
            else -> null
        }

        // Missing counters stay null, except duration, which defaults to 0; the liked, disliked
        // and saved flags default to false. Category prefers the Persian name of the podcast's
        // category object, then its plain name, then a bare category string.
        return Song(
            id = id,
            title = obj.stringOrNull("name") ?: obj.stringOrNull("title") ?: "موزیک",
            coverUrl = coverUrl,
            artistNames = artistNames,
            artistIds = artistIds,
            duration = obj.intOrNull("duration") ?: 0,
            playCount = obj.intOrNull("playCount") ?: obj.intOrNull("currentListeners"),
            recentPlayCount = obj.intOrNull("recentPlayCount"),
            ownPlayCount = obj.intOrNull("ownPlayCount"),
            createdAt = obj.stringOrNull("createdAt"),
            isLiked = obj.boolOrNull("isLiked") ?: false,
            isDisliked = obj.boolOrNull("isDisliked") ?: false,
            isSaved = obj.boolOrNull("isSaved") ?: false,
            versionType = obj.stringOrNull("versionType"),
            podcastId = nestedPodcast?.let { it.stringOrNull("id") ?: it.stringOrNull("_id") },
            podcastName = nestedPodcast?.stringOrNull("name"),
            releaseDateLabel = obj.stringOrNull("releaseDate")?.let { persianDateLabel(it) },
            category = nestedPodcast?.objOrNull("category")?.stringOrNull("nameFa")
                ?: nestedPodcast?.objOrNull("category")?.stringOrNull("name")
                ?: (nestedPodcast?.opt("category") as? String)?.takeIf { it.isNotBlank() },
            audioUrl = obj.stringOrNull("audioUrl"),
            lyrics = lyricsText,
            syncedLyrics = normalizedSynced,
            likesCount = obj.intOrNull("likesCount"),
            dislikesCount = obj.intOrNull("dislikesCount"),
            albumName = obj.objOrNull("album")?.stringOrNull("name")
        )
    }

    fun parseSongs(root: JSONObject): List<Song> {
        // When neither "items" nor "data" is an array, a root that itself has "id" or "_id" is
        // parsed as a one-song list; any other root gives an empty list.
        val list = root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: if (root.has("id") || root.has("_id")) {
            JSONArray().put(root)
        } else JSONArray()
        return list.objects().mapNotNull { parseSong(it) }
    }

    /**
     * Uses the server's "totalItems" when present; otherwise it counts the songs that parse from
     * this response alone.
     */
    fun totalItems(root: JSONObject): Int = root.intOrNull("totalItems") ?: parseSongs(root).size

    fun parsePlaylist(obj: JSONObject, fallbackId: String? = null): PlaylistItem? {
        // Same id rules as parseSong, without the "musicId" key.
        val id = obj.stringOrNull("id") ?: obj.stringOrNull("_id") ?: fallbackId ?: return null
        if (id == "null" || id == "undefined") return null
        // isFollowing checks three flag names in order and defaults to false; a false value under
        // an earlier key ends the search, because the elvis chain only skips nulls.
        return PlaylistItem(
            id = id,
            title = obj.stringOrNull("name") ?: obj.stringOrNull("title") ?: "پلی\u200cلیست",
            coverUrl = mediaUrlOf(obj.opt("cover")),
            playCount = obj.intOrNull("playCount") ?: obj.intOrNull("totalPlays"),
            hasChild = obj.boolOrNull("hasChild") ?: false,
            followersCount = obj.intOrNull("followersCount") ?: obj.intOrNull("followerCount"),
            isFollowing = obj.boolOrNull("isFollowing") ?: obj.boolOrNull("isFollowed") ?: obj.boolOrNull("followed") ?: false,
            description = obj.stringOrNull("description")
        )
    }

    /**
     * Unlike parseSongs, a root that is itself a playlist is not accepted; without an array the
     * result is empty.
     */
    fun parsePlaylists(root: JSONObject): List<PlaylistItem> {
        val list = root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray()
        return list.objects().mapNotNull { parsePlaylist(it) }
    }

    fun parsePodcastShow(obj: JSONObject, fallbackId: String? = null): PodcastShow? {
        val id = obj.stringOrNull("id") ?: obj.stringOrNull("_id") ?: fallbackId ?: return null
        val category = obj.objOrNull("category")
        // Only the first artist entry supplies the show's artist name.
        val artist = firstArtistOf(obj.arrayOrNull("artist"))
        // episodeCount falls back through "episodeCount", "eposideCount" and "totalItems", in that
        // order.
        return PodcastShow(
            id = id,
            title = obj.stringOrNull("name") ?: "پادکست",
            description = obj.stringOrNull("description"),
            coverUrl = mediaUrlOf(obj.opt("cover")),
            category = category?.stringOrNull("nameFa")
                ?: category?.stringOrNull("name")
                ?: (obj.opt("category") as? String)?.takeIf { it.isNotBlank() },
            artistName = artist?.let { it.stringOrNull("name") ?: it.stringOrNull("artistName") },
            episodeCount = obj.intOrNull("episodeCount") ?: obj.intOrNull("eposideCount") ?: obj.intOrNull("totalItems")
        )
    }

    fun parsePodcastShows(root: JSONObject): List<PodcastShow> {
        val list = root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray()
        return list.objects().mapNotNull { parsePodcastShow(it) }
    }

    /**
     * Every section of the podcast page is optional, and a missing array becomes an empty list.
     * Categories without an id are dropped; titles fall back from the Persian name to the plain
     * name, the English name, then a placeholder.
     */
    fun parsePodcastPage(root: JSONObject): PodcastPageData {
        val data = unwrapData(root)
        val categoriesJson = data.arrayOrNull("podcastCategories") ?: JSONArray()
        return PodcastPageData(
            followedShows = showsOf(data.arrayOrNull("followedPodcasts")),
            followedEpisodes = songsOf(data.arrayOrNull("followedEpisodes")),
            recommendedShows = showsOf(data.arrayOrNull("recommendedPodcasts")),
            recommendedEpisodes = songsOf(data.arrayOrNull("recommendedEpisodes")),
            popularEpisodes = songsOf(data.arrayOrNull("popularEpisodes")),
            newestEpisodes = songsOf(data.arrayOrNull("newestEpisodes")),
            categories = categoriesJson.objects().mapNotNull { cat ->
                val catId = cat.stringOrNull("id") ?: cat.stringOrNull("_id") ?: return@mapNotNull null
                PodcastCategory(
                    id = catId,
                    title = cat.stringOrNull("nameFa") ?: cat.stringOrNull("name") ?: cat.stringOrNull("nameEn") ?: "دسته\u200cبندی"
                )
            }
        )
    }

    private fun showsOf(array: JSONArray?): List<PodcastShow> = array?.objects()?.mapNotNull { parsePodcastShow(it) } ?: emptyList()

    /**
     * Public helper, used here for podcast episodes and artist related music; entries that fail to
     * parse are dropped.
     */
    fun songsOf(array: JSONArray?): List<Song> = array?.objects()?.mapNotNull { parseSong(it) } ?: emptyList()

    /**
     * Each of the ten playlist sections is parsed on its own through parsePlaylist, so album
     * entries are read as PlaylistItem too.
     */
    fun parsePlaylistPage(root: JSONObject): PlaylistPageData {
        val data = unwrapData(root)
        return PlaylistPageData(
            categories = playlistsOf(data.arrayOrNull("playlistCategories")),
            localPlaylists = playlistsOf(data.arrayOrNull("localPlaylists")),
            foreignPlaylists = playlistsOf(data.arrayOrNull("foreignPlaylists")),
            recommendedPlaylists = playlistsOf(data.arrayOrNull("recommendedPlaylists")),
            hundredPlaylists = playlistsOf(data.arrayOrNull("hundredPlaylists")),
            instrumentalTheBestOf = playlistsOf(data.arrayOrNull("instrumentalTheBestOf")),
            instrumentalPlaylists = playlistsOf(data.arrayOrNull("instrumentalPlaylists")),
            classicPlaylists = playlistsOf(data.arrayOrNull("classicPlaylists")),
            epicPlaylists = playlistsOf(data.arrayOrNull("epicPlaylists")),
            albums = playlistsOf(data.arrayOrNull("albums"))
        )
    }

    private fun playlistsOf(array: JSONArray?): List<PlaylistItem> = array?.objects()?.mapNotNull { parsePlaylist(it) } ?: emptyList()

    /**
     * The songs come from the caller, not from root. Null is returned only when the playlist
     * itself has no usable id. The cover falls back to the first song with a non-blank cover, and
     * totalSongs is just the size of the given list.
     */
    fun parsePlaylistDetail(root: JSONObject, songs: List<Song>, fallbackId: String? = null): PlaylistDetail? {
        val playlist = parsePlaylist(unwrapData(root), fallbackId) ?: return null
        return PlaylistDetail(
            id = playlist.id,
            title = playlist.title,
            coverUrl = playlist.coverUrl ?: songs.firstOrNull { !it.coverUrl.isNullOrBlank() }?.coverUrl,
            description = playlist.description,
            totalPlays = playlist.playCount,
            followersCount = playlist.followersCount,
            isFollowing = playlist.isFollowing,
            hasChild = playlist.hasChild,
            songs = songs,
            totalSongs = songs.size
        )
    }

    /**
     * Each action row must carry a nested "music" object; rows without one, or whose song fails to
     * parse, are skipped.
     */
    fun parseActions(root: JSONObject): List<Song> {
        return (root.arrayOrNull("items") ?: JSONArray()).objects().mapNotNull { row ->
            val music = row.objOrNull("music") ?: return@mapNotNull null
            parseSong(music)
        }
    }

    /**
     * Never returns null: the caller's fallback id, name and cover fill the gaps. isFollowing is
     * true if either follow flag is explicitly true.
     */
    fun parseArtistDetail(root: JSONObject, fallbackId: String, fallbackName: String? = null, fallbackCover: String? = null): ArtistDetail {
        val artist = unwrapData(root)
        val relatedMusic = songsOf(artist.arrayOrNull("relatedMusic"))
        return ArtistDetail(
            id = artist.stringOrNull("id") ?: artist.stringOrNull("_id") ?: fallbackId,
            name = artist.stringOrNull("name") ?: fallbackName ?: "هنرمند",
            coverUrl = mediaUrlOf(artist.opt("cover")) ?: fallbackCover,
            totalPlays = artist.intOrNull("totalPlays"),
            followersCount = artist.intOrNull("followersCount") ?: artist.intOrNull("followerCount"),
            description = artist.stringOrNull("description") ?: artist.stringOrNull("bio"),
            isFollowing = artist.boolOrNull("isFollowing") == true || artist.boolOrNull("isFollowed") == true,
            relatedMusic = relatedMusic,
            relatedArtists = (artist.arrayOrNull("relatedArtists") ?: JSONArray()).objects().mapNotNull { parseArtist(it) }
        )
    }

    /**
     * Only album metadata is read here; songs is always an empty list.
     */
    fun parseAlbumDetail(root: JSONObject, fallbackId: String, fallbackTitle: String? = null, fallbackCover: String? = null): AlbumDetail {
        val album = unwrapData(root)
        return AlbumDetail(
            id = album.stringOrNull("id") ?: album.stringOrNull("_id") ?: fallbackId,
            title = album.stringOrNull("name") ?: fallbackTitle ?: "آلبوم",
            coverUrl = mediaUrlOf(album.opt("cover")) ?: fallbackCover,
            description = album.stringOrNull("description"),
            songs = emptyList()
        )
    }

    /**
     * Each result kind accepts a plural or singular key, and songs also accept "tracks". Duplicate
     * ids are removed keeping the first occurrence, so the result order follows the server's.
     */
    fun parseSearchResults(root: JSONObject): SearchResults {
        val data = unwrapData(root)

        val artistsArray = data.arrayOrNull("artists")
            ?: data.arrayOrNull("artist")
            ?: JSONArray()
        val artists = artistsArray.objects().mapNotNull { parseArtist(it) }.distinctBy { it.id }

        val musicsArray = data.arrayOrNull("musics")
            ?: data.arrayOrNull("music")
            ?: data.arrayOrNull("tracks")
            ?: JSONArray()
        val musics = musicsArray.objects().mapNotNull { parseSong(it) }.distinctBy { it.id }

        val playlistsArray = data.arrayOrNull("playlists")
            ?: data.arrayOrNull("playlist")
            ?: JSONArray()
        val playlists = playlistsArray.objects().mapNotNull { parsePlaylist(it) }.distinctBy { it.id }

        val albumsArray = data.arrayOrNull("albums")
            ?: data.arrayOrNull("album")
            ?: JSONArray()
        // Albums go through parsePlaylist as well, so they share its id and title rules.
        val albums = albumsArray.objects().mapNotNull { parsePlaylist(it) }.distinctBy { it.id }

        return SearchResults(
            music = musics,
            artists = artists,
            playlists = playlists,
            albums = albums
        )
    }

    /**
     * Counts reactions per emoji and flags the emojis the viewer used. The LinkedHashMap keeps
     * first-seen order, and the descending sort is stable. For example, emojis A, B, B, C give
     * B:2, then A:1 and C:1 in that order.
     */
    fun parseEmojiStats(root: JSONObject, viewerUserId: String?): List<EmojiStat> {
        val items = root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray()
        val counts = linkedMapOf<String, Int>()
        val currentUserEmojis = linkedSetOf<String>()
        items.objects().forEach { item ->
            val emoji = item.stringOrNull("emoji")?.trim().orEmpty()
            if (emoji.isBlank()) return@forEach
            counts[emoji] = (counts[emoji] ?: 0) + 1
            // "user" may be an embedded object or a bare id string. Any other type still counts
            // the emoji but never marks it as the viewer's.
            val userId = when (val rawUser = item.opt("user")) {
                is JSONObject -> rawUser.stringOrNull("id") ?: rawUser.stringOrNull("_id")
                is String -> rawUser
                else -> null
            }
            // A blank or null viewer id never matches, so then no emoji is active.
            if (!viewerUserId.isNullOrBlank() && userId == viewerUserId) {
                currentUserEmojis += emoji
            }
        }
        return counts.map { (emoji, count) ->
            EmojiStat(emoji = emoji, count = count, isActive = emoji in currentUserEmojis)
        }.sortedByDescending { it.count }
    }

    /**
     * Unwraps the payload first, then reads "items" or "data"; comments are not forced anonymous
     * here.
     */
    fun parseComments(root: JSONObject): List<CommentItem> {
        val data = unwrapData(root)
        val list = data.arrayOrNull("items") ?: data.arrayOrNull("data") ?: JSONArray()
        return list.objects().mapNotNull { parseComment(it, fallbackAnonymous = false) }
    }

    /**
     * Returns null for rows without an id or with blank text; the row's own "isAnonymous" flag
     * overrides fallbackAnonymous.
     */
    fun parseComment(row: JSONObject, fallbackAnonymous: Boolean = false): CommentItem? {
        val commentId = row.stringOrNull("id") ?: row.stringOrNull("_id") ?: return null
        val text = row.stringOrNull("text")?.trim().orEmpty()
        if (text.isBlank()) return null
        val user = row.objOrNull("user")
        val isAnonymous = row.boolOrNull("isAnonymous") ?: fallbackAnonymous
        // A missing user gives an empty userId rather than null.
        val userId = user?.stringOrNull("id") ?: user?.stringOrNull("_id") ?: ""
        // Anonymous comments always show the fixed anonymous label. Otherwise the label tries
        // "name", then first, middle and last names joined by spaces, then "username", then a
        // generic placeholder; a blank value at any step falls through.
        val userName = if (isAnonymous) "کاربر ناشناس" else {
            user?.stringOrNull("name")?.takeIf { it.isNotBlank() }
                ?: listOfNotNull(
                    user?.stringOrNull("firstName"),
                    user?.stringOrNull("middleName"),
                    user?.stringOrNull("lastName")
                ).joinToString(" ").trim().takeIf { it.isNotBlank() }
                ?: user?.stringOrNull("username")?.takeIf { it.isNotBlank() }
                ?: "کاربر"
        }
        // Five avatar keys are tried in order, and the first that mediaUrlOf turns into an http or
        // https URL wins; relative paths and other schemes are skipped. Anonymous comments never
        // get an avatar.
        val avatarUrl = if (isAnonymous) null else listOf(
            user?.opt("avatarUrl"), user?.opt("profile"), user?.opt("avatar"), user?.opt("cover"), user?.opt("image")
        ).firstNotNullOfOrNull { candidate ->
            mediaUrlOf(candidate)?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        }
        val song = row.objOrNull("music")?.let { parseSong(it) }
        // createdAt falls back to "updatedAt", and time defaults to 0.
        return CommentItem(
            id = commentId,
            userId = userId,
            userLabel = userName,
            avatarUrl = avatarUrl,
            text = text,
            createdAt = row.stringOrNull("createdAt") ?: row.stringOrNull("updatedAt"),
            music = song,
            time = row.intOrNull("time") ?: 0,
            isAnonymous = isAnonymous
        )
    }

    /**
     * Tallies like and dislike reactions case-insensitively and ignores every other type. When the
     * viewer has several reactions of one type, the last one's id is kept, even a null one.
     * viewerLiked and viewerDisliked depend on that id being non-null.
     */
    fun parseCommentReactionMeta(root: JSONObject, viewerUserId: String?): CommentReactionMeta {
        val data = unwrapData(root)
        val items = data.arrayOrNull("items") ?: data.arrayOrNull("data") ?: JSONArray()
        var likesCount = 0
        var dislikesCount = 0
        var myLikeId: String? = null
        var myDislikeId: String? = null
        items.objects().forEach { item ->
            val type = item.stringOrNull("type")?.lowercase()
            if (type != "like" && type != "dislike") return@forEach
            val reactionId = item.stringOrNull("id") ?: item.stringOrNull("_id")
            val reactionUserId = when (val rawUser = item.opt("user")) {
                is JSONObject -> rawUser.stringOrNull("id") ?: rawUser.stringOrNull("_id")
                is String -> rawUser
                else -> null
            }
            val mine = !viewerUserId.isNullOrBlank() && reactionUserId == viewerUserId
            if (type == "like") {
                likesCount += 1
                if (mine) myLikeId = reactionId
            } else {
                dislikesCount += 1
                if (mine) myDislikeId = reactionId
            }
        }
        return CommentReactionMeta(
            likeCount = likesCount,
            dislikeCount = dislikesCount,
            viewerLiked = myLikeId != null,
            viewerDisliked = myDislikeId != null,
            viewerLikeReactionId = myLikeId,
            viewerDislikeReactionId = myDislikeId
        )
    }

    /**
     * Uses a placeholder name when "name" is missing; only a missing id rejects the artist.
     */
    fun parseArtist(obj: JSONObject, fallbackId: String? = null): ArtistItem? {
        val id = obj.stringOrNull("id") ?: obj.stringOrNull("_id") ?: fallbackId ?: return null
        return ArtistItem(
            id = id,
            name = obj.stringOrNull("name") ?: "هنرمند",
            coverUrl = mediaUrlOf(obj.opt("cover")),
            totalPlays = obj.intOrNull("totalPlays")
        )
    }

    fun parseArtists(root: JSONObject): List<ArtistItem> {
        val list = root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray()
        return list.objects().mapNotNull { parseArtist(it) }
    }

    /**
     * Reads the user payload and derives subscription state. explicitActive is true if any of four
     * top-level flags says so, or the subscription's "isActive" or "active" flag does, or its
     * "status" equals "active" in any case.
     */
    fun parseProfile(root: JSONObject): UserProfile {
        val payload = unwrapData(root)
        val profileObject = payload.objOrNull("profile")
        val subscription = payload.objOrNull("subscription")
        val subscriptionEnd = subscription?.stringOrNull("endDate")
        val remainingDays = daysRemaining(subscriptionEnd)
        val explicitActive = listOf("hasSubscription", "isSubscribed", "isPremium", "plusActive").any { key ->
            payload.boolOrNull(key) == true
        } ||
            subscription?.boolOrNull("isActive") == true ||
            subscription?.boolOrNull("active") == true ||
            subscription?.stringOrNull("status")?.equals("active", ignoreCase = true) == true

        // subscription is null only when there is neither a subscription object nor an explicit
        // flag. isActive also turns true whenever the end date lies ahead: an end date 3 days away
        // with no flags is active with 3 days remaining. birth is cut to ten characters, the
        // yyyy-MM-dd part of an ISO timestamp.
        return UserProfile(
            id = payload.stringOrNull("id") ?: payload.stringOrNull("_id") ?: "",
            mobile = payload.stringOrNull("mobile") ?: "",
            firstName = payload.stringOrNull("username") ?: payload.stringOrNull("firstName"),
            lastName = payload.stringOrNull("lastName"),
            name = payload.stringOrNull("name"),
            email = payload.stringOrNull("email"),
            avatarUrl = mediaUrlOf(payload.opt("avatarUrl")) ?: mediaUrlOf(payload.opt("profile")) ?: mediaUrlOf(profileObject),
            avatarMediaId = profileObject?.let { it.stringOrNull("id") ?: it.stringOrNull("_id") },
            city = payload.stringOrNull("city"),
            sex = payload.stringOrNull("sex"),
            birth = payload.stringOrNull("birth")?.take(10),
            subscription = if (subscription == null && !explicitActive) null else SubscriptionInfo(
                isActive = remainingDays > 0 || explicitActive,
                planTitle = subscription?.objOrNull("order")?.let { order ->
                    order.objOrNull("product")?.stringOrNull("name") ?: order.stringOrNull("description")
                },
                endDate = subscriptionEnd,
                daysRemaining = remainingDays
            )
        )
    }

    /**
     * Items come from the root or, failing that, from the unwrapped payload. Entries without
     * "sessionID", "_id" or "id" are dropped.
     */
    fun parseSessions(root: JSONObject, currentSessionId: String? = null): List<DeviceSession> {
        val list = root.arrayOrNull("items") ?: unwrapData(root).arrayOrNull("items") ?: JSONArray()
        // If no session ends up current, the first one in list order is marked current and
        // retitled; an empty list stays empty.
        return list.objects().mapNotNull { item ->
            val info = item.objOrNull("info")
            // Values in the nested "info" object are preferred, with keys on the item itself as
            // fallback; missing values become empty strings.
            val userAgent = info?.stringOrNull("userAgent") ?: item.stringOrNull("userAgent").orEmpty()
            val ip = info?.stringOrNull("ip") ?: info?.stringOrNull("ipAddress") ?: item.stringOrNull("ipAddress").orEmpty()
            val sessionId = item.stringOrNull("sessionID") ?: item.stringOrNull("_id") ?: item.stringOrNull("id") ?: return@mapNotNull null
            // Android is checked before iPhone and iPad, and a blank agent gets the unknown-device
            // label; any other agent is labeled a web browser.
            val title = when {
                userAgent.contains("Android", ignoreCase = true) -> "دستگاه اندروید"
                userAgent.contains("iPhone", ignoreCase = true) || userAgent.contains("iPad", ignoreCase = true) -> "دستگاه آیفون"
                userAgent.isBlank() -> "دستگاه ناشناس"
                else -> "مرورگر وب"
            }
            // A session is current if the server says so or its id equals a non-blank
            // currentSessionId.
            val isCurrent = item.boolOrNull("isCurrent") == true || (!currentSessionId.isNullOrBlank() && sessionId == currentSessionId)
            // The subtitle shows at most 46 characters of the user agent.
            DeviceSession(
                id = sessionId,
                title = if (isCurrent) "این دستگاه" else title,
                subtitle = if (userAgent.isBlank()) "نشست فعال" else userAgent.take(46),
                ipAddress = ip,
                lastUseLabel = persianDateTimeLabel(item.stringOrNull("lastUse")),
                isCurrent = isCurrent
            )
        }.let { sessions ->
            if (sessions.any { it.isCurrent }) sessions else sessions.mapIndexed { index, session ->
                if (index == 0) session.copy(isCurrent = true, title = "این دستگاه") else session
            }
        }
    }

    /**
     * Counts days until an ISO instant, rounding partial days up: 1.2 days left gives 2. A past
     * end date, a blank value or an unparseable string gives 0.
     */
    fun daysRemaining(endDate: String?): Int {
        if (endDate.isNullOrBlank()) return 0
        return runCatching {
            // A date-only string cannot be parsed by Instant.parse, so it throws here and the
            // result is 0.
            val target = Instant.parse(endDate).toEpochMilli()
            val msLeft = target - System.currentTimeMillis()
            if (msLeft <= 0) 0 else ceil(msLeft / 86_400_000.0).toInt()
        }.getOrDefault(0)
    }

    /**
     * Gives the Jalali day in Persian digits followed by the month name, without the year; null
     * when the date cannot be parsed.
     */
    fun persianDateLabel(iso: String?): String? {
        val date = parseIsoDate(iso) ?: return null
        return runCatching {
            val (jy, jm, jd) = toJalali(date.year, date.monthValue, date.dayOfMonth)
            "${jd.toString().toPersianDigits()} ${jalaliMonths[jm - 1]}"
        }.getOrNull()
    }

    /**
     * Same as persianDateLabel plus the year, and returns a dash instead of null on any failure.
     */
    fun persianDateLong(iso: String?): String {
        val date = parseIsoDate(iso) ?: return "—"
        return runCatching {
            val (jy, jm, jd) = toJalali(date.year, date.monthValue, date.dayOfMonth)
            "${jd.toString().toPersianDigits()} ${jalaliMonths[jm - 1]} ${jy.toString().toPersianDigits()}"
        }.getOrDefault("—")
    }

    /** تاریخ ISO سرور را به تاریخ خورشیدی (سال، ماه 1-12، روز) تبدیل می‌کند. */
    fun isoToJalali(iso: String?): Triple<Int, Int, Int>? {
        val date = parseIsoDate(iso) ?: return null
        return runCatching { toJalali(date.year, date.monthValue, date.dayOfMonth) }.getOrNull()
    }

    /** تاریخ خورشیدی را به رشتهٔ ISO (میلادی، yyyy-MM-dd) تبدیل می‌کند. */
    fun jalaliToIso(jy: Int, jm: Int, jd: Int): String {
        // No range check is done; the converted Gregorian fields are zero-padded into yyyy-MM-dd.
        val (gy, gm, gd) = toGregorian(jy, jm, jd)
        return "%04d-%02d-%02d".format(gy, gm, gd)
    }

    /**
     * Out-of-range months are clamped, so 0 gives the first month's name and 13 the last.
     */
    fun jalaliMonthName(month: Int): String = jalaliMonths[(month - 1).coerceIn(0, 11)]

    /** تعداد روزهای ماه خورشیدی معین از یک سال خورشیدی (فروردین=1). */
    fun jalaliMonthLength(year: Int, month: Int): Int {
        // Months 1 to 6 have 31 days and 7 to 11 have 30, the same layout toJalali and toGregorian
        // use.
        if (month <= 6) return 31
        if (month <= 11) return 30
        // اسفند: ۲۹ روز، مگر اینکه سال کبیسه باشد (۳۰ روز)
        return runCatching {
            val (gyA, gmA, gdA) = toGregorian(year, 1, 1)
            val (gyB, gmB, gdB) = toGregorian(year + 1, 1, 1)
            // The first eleven months total 6×31 + 5×30 = 336 days. The Gregorian day span between
            // this year's and next year's first day, minus 336, is therefore Esfand's length; a
            // 366-day year gives 30. The result is clamped to 29..30, and any failure gives 29.
            val days = ChronoUnit.DAYS.between(
                LocalDate.of(gyA, gmA, gdA),
                LocalDate.of(gyB, gmB, gdB)
            ).toInt()
            ((days - 336).coerceIn(29, 30))
        }.getOrDefault(29)
    }

    /**
     * LocalDate.now uses the device's default time zone.
     */
    fun todayJalali(): Triple<Int, Int, Int> {
        val now = LocalDate.now()
        return toJalali(now.year, now.monthValue, now.dayOfMonth)
    }

    /**
     * Bare yyyy-MM-dd strings are parsed as local dates. Anything else must be a full instant and
     * is moved into the system time zone before the date is taken, so the day can differ from the
     * UTC day. Any parse error gives null.
     */
    private fun parseIsoDate(iso: String?): LocalDate? {
        if (iso.isNullOrBlank()) return null
        val trimmed = iso.trim()
        return runCatching {
            when {
                trimmed.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> LocalDate.parse(trimmed)
                else -> Instant.parse(trimmed).atZone(ZoneId.systemDefault()).toLocalDate()
            }
        }.getOrNull()
    }

    /**
     * Unlike the date labels, this needs a full instant, and a date-only string gives an empty
     * string. The output is day, month name and year, then a 24-hour HH:mm time, all in Persian
     * digits.
     */
    fun persianDateTimeLabel(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            val zdt = Instant.parse(iso).atZone(ZoneId.systemDefault())
            val (jy, jm, jd) = toJalali(zdt.year, zdt.monthValue, zdt.dayOfMonth)
            "${jd.toString().toPersianDigits()} ${jalaliMonths[jm - 1]} ${jy.toString().toPersianDigits()}، ${"%02d:%02d".format(zdt.hour, zdt.minute).toPersianDigits()}"
        }.getOrDefault("")
    }

    /**
     * Counts whole minutes and truncates leftover seconds. Durations of an hour or more use the "h
     * m" form: 3725 seconds is 62 minutes and gives "1h 2m", while 300 gives 5 followed by the
     * Persian minute word. Zero or negative input gives an empty string.
     */
    fun formatDuration(seconds: Int): String {
        if (seconds <= 0) return ""
        val minutes = seconds / 60
        return if (minutes >= 60) {
            val hours = minutes / 60
            val min = minutes % 60
            "${hours}h ${min}m"
        } else "$minutes دقیقه"
    }

    /**
     * Index 0 is the first Jalali month, so callers subtract one from a 1-based month.
     */
    private val jalaliMonths = listOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    )

    /**
     * Converts a Gregorian date to Jalali with integer arithmetic. gm must be 1..12, or the gdm
     * lookup throws. gdm holds the cumulative days before each month of a non-leap year.
     */
    private fun toJalali(gyInput: Int, gmInput: Int, gdInput: Int): Triple<Int, Int, Int> {
        val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        var gy = gyInput
        var gm = gmInput
        var gd = gdInput
        // For months after February, gy2 moves the leap-day count on a year, so a leap day is
        // counted only once it has passed.
        var gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + gdm[gm - 1]
        // Each 12053-day block adds 33 years to jy, and each 1461-day block adds 4; the remainder
        // stays in days.
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        // Within a 4-year block the first year spans day indices 0..365. Past that, one day is
        // removed before dividing by 365.
        if (days > 365) {
            jy += ((days - 1) / 365)
            days = (days - 1) % 365
        }
        // Day indices 0..185 fill six 31-day months and later indices fill 30-day months. For
        // example, index 200 gives month 7 + 14/30 = 7 and day 1 + 14 = 15.
        val jm = if (days < 186) 1 + (days / 31) else 7 + ((days - 186) / 30)
        val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
        return Triple(jy, jm, jd)
    }

    /** تبدیل تاریخ خورشیدی (سال، ماه، روز) به میلادی (سال، ماه 1-12، روز). */
    private fun toGregorian(jyInput: Int, jmInput: Int, jdInput: Int): Triple<Int, Int, Int> {
        // Reverse conversion: builds a day count from the Jalali year, month and day, then splits
        // it into Gregorian years.
        val jy = jyInput + 1595
        var days = -355668 + 365 * jy + (jy / 33) * 8 + ((jy % 33 + 3) / 4) + jdInput
        // Months before the seventh add 31 days each; later months add 186 plus 30 for each month
        // after the sixth.
        days += if (jmInput < 7) (jmInput - 1) * 31 else (jmInput - 7) * 30 + 186
        // Strips 400-year, 100-year and 4-year blocks, then single years, each step adding to gy
        // and keeping the remainder in days.
        var gy = 400 * (days / 146097)
        days %= 146097
        if (days > 36524) {
            days -= 1
            gy += 100 * (days / 36524)
            days %= 36524
            if (days >= 365) days += 1
        }
        gy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            gy += (days - 1) / 365
            days = (days - 1) % 365
        }
        // gd starts as the 1-based day of the year; leap uses the resulting year to choose
        // February's length.
        var gd = days + 1
        val leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0
        val gdm = intArrayOf(0, 31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        var gm = 1
        // Walks the month table, subtracting each month's length until the remainder fits. For
        // example, day 45 minus January's 31 leaves 14, giving February 14.
        while (gm <= 12) {
            if (gd <= gdm[gm]) break
            gd -= gdm[gm]
            gm++
        }
        return Triple(gy, gm, gd)
    }

}
