// Stand-in: the in-memory store of the stand-in server (stubs/). Replaces the backend's database:
// catalogue, users, sessions, plays, likes, follows, playlists, comments and orders, seeded from
// stubs/stub-data.json. Tests may read it and change it (e.g. Order.paid, clock).
package ir.velravan.stub

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the seed JSON into keyed maps and lists in init, then answers each query by scanning them,
 * so play, like, follow and comment counts are recounted on every call and the JSON views build
 * fresh objects holding those counts, related references and URLs prefixed by baseUrl. The clock
 * feeds newId, session expiry, subscription checks and the seven-day recent-play count, and at
 * init it dates the seeded play history. newId joins the clock's seconds, as eight hex digits,
 * with a sixteen-digit hex counter, so ids stay distinct within one store even when the clock is
 * fixed.
 */
class StubStore(seed: JSONObject) {
    var baseUrl = ""
    /** Milliseconds now; tests may move it. */
    var clock: () -> Long = System::currentTimeMillis
    var freePlayLimit = seed.optInt("freePlayLimit", 10)
    var tokenTtlSeconds = seed.optLong("tokenTtlSeconds", 30L * 24 * 3600)
    var otpTtlSeconds = seed.optLong("otpTtlSeconds", 300)
    var maxSessions = seed.optInt("maxSessions", 2)
    var wavSeconds = seed.optInt("wavSeconds", 4)
    val sectionTags: Map<String, String> = seed.optJSONObject("sectionTags")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }.orEmpty()

    class Artist(val id: String, val name: String, val subType: String?, val tags: List<String>, val bio: String?)
    class Album(val id: String, val name: String, val artist: String?, val tags: List<String>, val description: String?, val createdAt: String)
    class Song(
        val id: String, val name: String, val artists: List<String>, val album: String?, val subType: String?, val tags: List<String>,
        val duration: Int, val basePlays: Int, val createdAt: String, val releaseDate: String?, val versionType: String?,
        val lyrics: String?, val syncedLyrics: JSONArray?, val podcast: String?,
    )
    class Playlist(
        val id: String, var name: String, val tags: List<String>, val parent: String?, val musicSubType: String?, val hundred: Boolean,
        val description: String?, val createdAt: String, val owner: String?,
    )
    class PodcastCategory(val id: String, val nameFa: String, val name: String)
    class Podcast(val id: String, val name: String, val category: String?, val artist: String?, val description: String?, val createdAt: String)
    class User(val id: String, val mobile: String, val createdAt: String) {
        var firstName: String? = null; var lastName: String? = null; var name: String? = null; var username: String? = null
        var email: String? = null; var city: String? = null; var sex: String? = null; var birth: String? = null
        var avatarMediaId: String? = null
        var subscriptionEnd: Long? = null; var subscriptionOrder: String? = null
    }
    class Otp(val code: String, val expiresAt: Long) { var used = false }
    class Session(val id: String, val user: String, val deviceId: String?, val userAgent: String, val ip: String, val createdAt: Long) {
        var lastUse = createdAt; var revoked = false
    }
    class Play(val id: String, val music: String, val user: String?, val at: Long)
    class Mark(val id: String, val user: String, val music: String, val at: Long)
    class Reaction(val id: String, val user: String, val music: String, val emoji: String, val at: Long)
    class Follow(val id: String, val user: String, val type: String, val target: String, val at: Long)
    class PlaylistMusic(val id: String, val playlist: String, val music: String, val at: Long)
    class Comment(val id: String, val user: String, val music: String, val text: String, val isAnonymous: Boolean, val time: Int, val createdAt: Long)
    class CommentReaction(val id: String, val comment: String, val user: String, var type: String, val at: Long)
    class Product(val id: String, val name: String, val period: Int, val price: Long, val cost: Long, val secondaryPrice: Long)
    class Discount(val code: String, val percent: Int, val amount: Long, val periods: List<Int>)
    class Order(val id: String, val user: String, val product: String, val payFor: String?, val subTotal: Long, val createdAt: Long) {
        var discountCode: String? = null; var discountAmount = 0L; var status = "pending"
        /** Billing stand-in: nothing in stubs/ sets this; only a test may switch an order to paid. */
        @Volatile var paid = false
        val grandTotal get() = subTotal - discountAmount
    }
    class Media(val id: String, val user: String, val bytes: ByteArray, val mime: String)

    val tags = seed.optJSONArray("tags").objects().map { it.getString("id") to it.optString("name") }
    val artists = LinkedHashMap<String, Artist>()
    val albums = LinkedHashMap<String, Album>()
    val songs = LinkedHashMap<String, Song>()
    val playlists = LinkedHashMap<String, Playlist>()
    val podcastCategories = LinkedHashMap<String, PodcastCategory>()
    val podcasts = LinkedHashMap<String, Podcast>()
    val users = LinkedHashMap<String, User>()
    val otps = HashMap<String, Otp>()
    val sessions = LinkedHashMap<String, Session>()
    val plays = mutableListOf<Play>()
    val likes = mutableListOf<Mark>()
    val dislikes = mutableListOf<Mark>()
    val saves = mutableListOf<Mark>()
    val reactions = mutableListOf<Reaction>()
    val follows = mutableListOf<Follow>()
    val playlistMusic = mutableListOf<PlaylistMusic>()
    val comments = mutableListOf<Comment>()
    val commentReactions = mutableListOf<CommentReaction>()
    val products = LinkedHashMap<String, Product>()
    val discounts = mutableListOf<Discount>()
    val orders = LinkedHashMap<String, Order>()
    val media = HashMap<String, Media>()

    private val counter = AtomicLong(1)
    fun newId(): String = "%08x%016x".format(clock() / 1000, counter.getAndIncrement())
    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    init {
        seed.optJSONArray("artists").objects().forEach { a ->
            artists[a.getString("id")] = Artist(a.getString("id"), a.getString("name"), a.str("subType"), a.strings("tags"), a.str("bio"))
        }
        seed.optJSONArray("albums").objects().forEach { a ->
            albums[a.getString("id")] = Album(a.getString("id"), a.getString("name"), a.str("artist"), a.strings("tags"), a.str("description"), a.optString("createdAt"))
        }
        seed.optJSONArray("podcastCategories").objects().forEach { c ->
            podcastCategories[c.getString("id")] = PodcastCategory(c.getString("id"), c.optString("nameFa"), c.optString("name"))
        }
        seed.optJSONArray("podcasts").objects().forEach { p ->
            podcasts[p.getString("id")] = Podcast(p.getString("id"), p.getString("name"), p.str("category"), p.str("artist"), p.str("description"), p.optString("createdAt"))
        }
        (seed.optJSONArray("songs").objects() + seed.optJSONArray("episodes").objects()).forEach { s ->
            val podcast = s.str("podcast")
            songs[s.getString("id")] = Song(
                s.getString("id"), s.getString("name"),
                s.strings("artists").ifEmpty { listOfNotNull(podcast?.let { podcasts[it]?.artist }) },
                s.str("album"), s.str("subType"), s.strings("tags"), s.optInt("duration"), s.optInt("basePlays"), s.optString("createdAt"),
                s.str("releaseDate"), s.str("versionType"), s.str("lyrics"), s.optJSONArray("syncedLyrics"), podcast,
            )
        }
        seed.optJSONArray("playlists").objects().forEach { p ->
            val id = p.getString("id")
            playlists[id] = Playlist(id, p.getString("name"), p.strings("tags"), p.str("parent"), p.str("musicSubType"), p.optBoolean("hundred"), p.str("description"), p.optString("createdAt"), null)
            p.strings("songs").forEach { playlistMusic += PlaylistMusic(newId(), id, it, 0) }
        }
        seed.optJSONArray("users").objects().forEach { u ->
            users[u.getString("id")] = User(u.getString("id"), u.getString("mobile"), iso(0)).apply {
                firstName = u.str("firstName"); lastName = u.str("lastName"); name = u.str("name"); username = firstName
            }
        }
        seed.optJSONArray("comments").objects().forEach { c ->
            comments += Comment(c.getString("id"), c.getString("user"), c.getString("music"), c.getString("text"), c.optBoolean("isAnonymous"), c.optInt("time"), Instant.parse(c.getString("createdAt")).toEpochMilli())
        }
        seed.optJSONArray("products").objects().forEach { p ->
            products[p.getString("id")] = Product(p.getString("id"), p.getString("name"), p.getInt("period"), p.getLong("price"), p.optLong("cost", p.getLong("price")), p.optLong("secondaryPrice", p.getLong("price")))
        }
        seed.optJSONArray("discounts").objects().forEach { d ->
            discounts += Discount(d.getString("code"), d.optInt("percent"), d.optLong("amount"), d.optJSONArray("periods")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty())
        }
        val now = clock()
        seed.optJSONArray("playHistory").objects().forEach { h ->
            repeat(h.optInt("count", 1)) { i -> plays += Play(newId(), h.getString("music"), null, now - h.getLong("hoursAgo") * 3600_000 - i * 60_000L) }
        }
    }

    // ---- users, codes and sessions ----

    /** 09xxxxxxxxx from 09.., +989.., 989.. or 9.. forms; null if it is no mobile number. */
    fun normalizeMobile(raw: String?): String? {
        val digits = raw.orEmpty().filter { it.isDigit() }
        val local = when {
            digits.startsWith("98") && digits.length == 12 -> "0" + digits.drop(2)
            digits.startsWith("9") && digits.length == 10 -> "0$digits"
            else -> digits
        }
        return local.takeIf { Regex("^09\\d{9}$").matches(it) }
    }

    fun userByMobile(mobile: String): User? = users.values.firstOrNull { it.mobile == mobile }

    /** Sessions neither revoked nor past their token's lifetime. */
    fun activeSessions(userId: String): List<Session> =
        sessions.values.filter { it.user == userId && !it.revoked && it.createdAt + tokenTtlSeconds * 1000 > clock() }

    fun hasActiveSubscription(user: User?): Boolean = (user?.subscriptionEnd ?: 0) > clock()

    // ---- counts from recorded state ----

    fun playsOf(musicId: String, since: Long = Long.MIN_VALUE) = plays.count { it.music == musicId && it.at >= since }
    fun totalPlays(song: Song) = song.basePlays + playsOf(song.id)
    fun songsOfPlaylist(id: String): List<Song> = playlistMusic.filter { it.playlist == id }.mapNotNull { songs[it.music] }
    fun childrenOf(id: String) = playlists.values.filter { it.parent == id }
    fun artistPlays(id: String) = songs.values.filter { id in it.artists }.sumOf { totalPlays(it) }
    fun followers(type: String, id: String) = follows.count { it.type == type && it.target == id }
    fun isFollowing(user: User?, type: String, id: String) = user != null && follows.any { it.user == user.id && it.type == type && it.target == id }

    // ---- JSON views ----

    fun coverUrl(kind: String, id: String) = "$baseUrl/media/cover/$kind/$id.png"
    fun audioUrl(id: String) = "$baseUrl/media/audio/$id.wav"

    fun artistRef(id: String) = artists[id]?.let { JSONObject().put("id", it.id).put("_id", it.id).put("name", it.name) }

    fun songJson(s: Song, viewer: User?, full: Boolean = true): JSONObject = JSONObject().apply {
        put("id", s.id); put("_id", s.id); put("name", s.name)
        put("cover", coverUrl(if (s.podcast != null) "podcast" else "music", s.podcast ?: s.id))
        put("artist", JSONArray(s.artists.mapNotNull { artistRef(it) }))
        put("artistIds", JSONArray(s.artists))
        put("duration", s.duration)
        put("playCount", totalPlays(s))
        put("recentPlayCount", playsOf(s.id, clock() - 7L * 24 * 3600_000))
        put("ownPlayCount", viewer?.let { v -> plays.count { it.music == s.id && it.user == v.id } } ?: 0)
        put("likesCount", likes.count { it.music == s.id })
        put("dislikesCount", dislikes.count { it.music == s.id })
        put("isLiked", viewer != null && likes.any { it.user == viewer.id && it.music == s.id })
        put("isDisliked", viewer != null && dislikes.any { it.user == viewer.id && it.music == s.id })
        put("isSaved", viewer != null && saves.any { it.user == viewer.id && it.music == s.id })
        put("createdAt", s.createdAt)
        s.subType?.let { put("subType", it) }
        put("tags", JSONArray(s.tags))
        s.releaseDate?.let { put("releaseDate", it) }
        s.versionType?.let { put("versionType", it) }
        s.album?.let { albums[it] }?.let { put("album", JSONObject().put("id", it.id).put("_id", it.id).put("name", it.name)) }
        s.podcast?.let { podcasts[it] }?.let { p ->
            put("podcast", JSONObject().put("id", p.id).put("_id", p.id).put("name", p.name).put("cover", coverUrl("podcast", p.id))
                .apply { p.category?.let { podcastCategories[it] }?.let { put("category", categoryJson(it)) } })
        }
        if (full) {
            s.lyrics?.let { put("lyrics", it) }
            s.syncedLyrics?.let { put("syncedLyrics", it) }
        }
    }

    fun artistJson(a: Artist, viewer: User?) = JSONObject().apply {
        put("id", a.id); put("_id", a.id); put("name", a.name); put("cover", coverUrl("artist", a.id))
        put("totalPlays", artistPlays(a.id)); put("playCount", artistPlays(a.id))
        put("followersCount", followers("artist", a.id)); put("isFollowing", isFollowing(viewer, "artist", a.id))
        a.subType?.let { put("musicSubType", it) }
        put("tags", JSONArray(a.tags))
    }

    fun playlistJson(p: Playlist, viewer: User?) = JSONObject().apply {
        val songsOf = songsOfPlaylist(p.id)
        put("id", p.id); put("_id", p.id); put("name", p.name)
        put("cover", songsOf.firstOrNull()?.let { coverUrl("music", it.id) } ?: coverUrl("playlist", p.id))
        put("playCount", songsOf.sumOf { totalPlays(it) }); put("totalPlays", songsOf.sumOf { totalPlays(it) })
        put("hasChild", childrenOf(p.id).isNotEmpty())
        put("followersCount", followers("playlist", p.id)); put("isFollowing", isFollowing(viewer, "playlist", p.id))
        p.description?.let { put("description", it) }
        put("tags", JSONArray(p.tags)); put("totalItems", songsOf.size); put("createdAt", p.createdAt)
        p.parent?.let { put("parent", it) }
        p.musicSubType?.let { put("musicSubType", it) }
        if (p.hundred) put("hundred", true)
        p.owner?.let { put("user", it) }
    }

    fun albumJson(a: Album) = JSONObject().apply {
        val songsOf = songs.values.filter { it.album == a.id }
        put("id", a.id); put("_id", a.id); put("name", a.name); put("cover", coverUrl("album", a.id))
        put("playCount", songsOf.sumOf { totalPlays(it) }); put("totalPlays", songsOf.sumOf { totalPlays(it) })
        a.artist?.let { artistRef(it) }?.let { put("artist", JSONArray().put(it)) }
        a.description?.let { put("description", it) }
        put("tags", JSONArray(a.tags)); put("createdAt", a.createdAt); put("totalItems", songsOf.size)
    }

    fun categoryJson(c: PodcastCategory) = JSONObject().put("id", c.id).put("_id", c.id).put("nameFa", c.nameFa).put("name", c.name)

    fun podcastJson(p: Podcast, viewer: User?) = JSONObject().apply {
        put("id", p.id); put("_id", p.id); put("name", p.name); put("cover", coverUrl("podcast", p.id))
        p.description?.let { put("description", it) }
        p.category?.let { podcastCategories[it] }?.let { put("category", categoryJson(it)) }
        p.artist?.let { artistRef(it) }?.let { put("artist", JSONArray().put(it)); put("artistName", it.getString("name")) }
        put("episodeCount", songs.values.count { it.podcast == p.id })
        put("followersCount", followers("podcast", p.id)); put("isFollowing", isFollowing(viewer, "podcast", p.id))
        put("createdAt", p.createdAt)
    }

    fun userJson(u: User, anonymous: Boolean = false): JSONObject = JSONObject().apply {
        put("id", u.id); put("_id", u.id)
        if (anonymous) return@apply
        u.name?.let { put("name", it) }; u.firstName?.let { put("firstName", it) }; u.lastName?.let { put("lastName", it) }
        u.username?.let { put("username", it) }
        u.avatarMediaId?.let { put("avatarUrl", mediaUrl(it)) }
    }

    fun mediaUrl(id: String) = "$baseUrl/media/upload/$id"

    fun profileJson(u: User) = JSONObject().apply {
        put("id", u.id); put("_id", u.id); put("mobile", u.mobile)
        u.username?.let { put("username", it) }; u.firstName?.let { put("firstName", it) }; u.lastName?.let { put("lastName", it) }
        u.name?.let { put("name", it) }; u.email?.let { put("email", it) }
        u.city?.let { put("city", it) }; u.sex?.let { put("sex", it) }; u.birth?.let { put("birth", it) }
        u.avatarMediaId?.let { put("profile", JSONObject().put("id", it).put("_id", it).put("directLink", mediaUrl(it))) }
        put("createdAt", u.createdAt)
        if (hasActiveSubscription(u)) {
            val order = u.subscriptionOrder?.let { orders[it] }
            put("subscription", JSONObject().put("isActive", true).put("status", "active").put("endDate", iso(u.subscriptionEnd!!))
                .apply { order?.let { put("order", orderJson(it)) } })
        }
    }

    fun commentJson(c: Comment, viewer: User?) = JSONObject().apply {
        put("id", c.id); put("_id", c.id); put("text", c.text); put("isAnonymous", c.isAnonymous); put("time", c.time)
        put("createdAt", iso(c.createdAt))
        users[c.user]?.let { put("user", userJson(it, c.isAnonymous)) }
        songs[c.music]?.let { put("music", songJson(it, viewer, full = false)) }
        put("likesCount", commentReactions.count { it.comment == c.id && it.type == "like" })
        put("dislikesCount", commentReactions.count { it.comment == c.id && it.type == "dislike" })
    }

    fun orderJson(o: Order) = JSONObject().apply {
        val product = products[o.product]
        put("id", o.id); put("_id", o.id); put("user", o.user); put("status", o.status)
        put("subTotal", o.subTotal); put("grandTotal", o.grandTotal); put("createdAt", iso(o.createdAt))
        put("description", "خرید ${product?.name ?: "اشتراک"}")
        product?.let { put("product", productJson(it)) }
        o.payFor?.let { put("payFor", it) }
        o.discountCode?.let { put("discount", JSONObject().put("code", it).put("discountAmount", o.discountAmount)) }
    }

    fun productJson(p: Product) = JSONObject().put("id", p.id).put("_id", p.id).put("name", p.name).put("period", p.period)
        .put("price", p.price).put("cost", p.cost).put("secondaryPrice", p.secondaryPrice)
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
internal fun JSONObject.strings(key: String): List<String> = when (val v = opt(key)) {
    is JSONArray -> (0 until v.length()).mapNotNull { v.optString(it).takeIf(String::isNotBlank) }
    is String -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    else -> emptyList()
}
