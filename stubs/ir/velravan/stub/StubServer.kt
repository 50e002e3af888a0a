// Stand-in: the backend server the app talks to (stubs/). Replaces the real API origin (v0/, v1/,
// v2/ paths), the sign-in code sender (codes are printed and kept), the media and image hosts and
// the payment gateway (billing answers unpaid). Runs in-process on the JDK HttpServer, bound to
// 127.0.0.1 on a free port, and works on the in-memory StubStore seeded from stubs/stub-data.json.
package ir.velravan.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubServer(seedJson: String? = null) {
    val store = StubStore(JSONObject(seedJson ?: readSeedFile()))
    @Volatile var baseUrl = ""
        private set
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val wavCache = ConcurrentHashMap<String, ByteArray>()

    /** Starts on 127.0.0.1 ([port] 0 = a free one) and answers the base URL, without a trailing slash. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        http = server
        pool = executor
        baseUrl = "http://127.0.0.1:${server.address.port}"
        store.baseUrl = baseUrl
        return baseUrl
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
        pool = null
    }

    /** The last sign-in code "sent" to this number (09.., +989.. or 989.. form), used or not. */
    fun lastOtp(mobile: String): String? = synchronized(store) { store.normalizeMobile(mobile)?.let { store.otps[it]?.code } }

    class StubError(val status: Int, val type: String, message: String, val extra: JSONObject? = null) : Exception(message)

    class Call(val method: String, val path: List<String>, val query: Map<String, String>, val headers: Headers, val bytes: ByteArray, val remote: String) {
        val body: JSONObject by lazy { runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }
        fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
        fun at(method: String, pattern: String): Boolean {
            if (this.method != method) return false
            val parts = pattern.split('/')
            return parts.size == path.size && parts.indices.all { parts[it] == "{}" || parts[it] == path[it] }
        }
    }

    private class Reply(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val call = Call(
                exchange.requestMethod.uppercase(),
                uri.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") },
                uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                    URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
                },
                exchange.requestHeaders,
                exchange.requestBody.readBytes(),
                exchange.remoteAddress?.address?.hostAddress.orEmpty(),
            )
            route(call)
        } catch (error: StubError) {
            val body = (error.extra ?: JSONObject()).put("error", JSONObject().put("type", error.type).put("message", error.message))
            json(body, error.status)
        } catch (error: Exception) {
            error.printStackTrace()
            json(JSONObject().put("error", JSONObject().put("type", "server_error").put("message", error.toString())), 500)
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        if (exchange.requestMethod.equals("HEAD", true) || reply.bytes.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            exchange.responseBody.use { it.write(reply.bytes) }
        }
        exchange.close()
    }

    private fun json(body: JSONObject, status: Int = 200) = Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun route(c: Call): Reply {
        if (c.path.isEmpty()) return Reply(200, "VelraVan stand-in server".toByteArray(), "text/plain; charset=utf-8")
        return when (c.path[0]) {
            "media" -> media(c)
            "pay" -> Reply(
                200,
                "<html><body dir=\"rtl\"><h3>درگاه پرداخت آزمایشی</h3><p>این درگاه جایگزین است و پرداختی انجام نمی‌دهد.</p></body></html>".toByteArray(),
                "text/html; charset=utf-8",
            )
            else -> json(synchronized(store) { api(c) })
        }
    }

    // ---- auth helpers ----

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun sign(data: String) = b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun token(session: StubStore.Session): String {
        val header = b64(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray())
        val iat = session.createdAt / 1000
        val payload = b64(
            JSONObject().put("sub", session.user).put("userID", session.user).put("sessionID", session.id)
                .put("iat", iat).put("exp", iat + store.tokenTtlSeconds).toString().toByteArray()
        )
        return "$header.$payload.${sign("$header.$payload")}"
    }

    private fun unauthorized(): Nothing = throw StubError(401, "unauthorized", "نشست شما معتبر نیست. لطفا دوباره وارد شوید.")

    /** The session of the bearer token; null without one; 401 for a bad, revoked or expired one. */
    private fun session(c: Call): StubStore.Session? {
        val auth = c.headers.getFirst("Authorization") ?: return null
        val token = auth.removePrefix("Bearer").trim()
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) unauthorized()
        val payload = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: unauthorized()
        if (payload.optLong("exp") * 1000 <= store.clock()) unauthorized()
        val session = store.sessions[payload.optString("sessionID")]?.takeIf { !it.revoked } ?: unauthorized()
        session.lastUse = store.clock()
        return session
    }

    private fun needSession(c: Call): StubStore.Session = session(c) ?: throw StubError(401, "unauthorized", "برای این کار وارد حساب کاربری شوید.")
    private fun viewer(c: Call): StubStore.User? = session(c)?.let { store.users[it.user] ?: unauthorized() }
    private fun needUser(c: Call): StubStore.User = viewer(c) ?: throw StubError(401, "unauthorized", "برای این کار وارد حساب کاربری شوید.")

    private fun notFound(what: String = "مورد"): Nothing = throw StubError(404, "not_found", "$what پیدا نشد.")
    private fun bad(type: String, message: String): Nothing = throw StubError(400, type, message)

    // ---- paging and sorting ----

    private fun <T> page(list: List<T>, c: Call, defaultLimit: Int = 100, render: (T) -> JSONObject): JSONObject {
        val limit = c.q("limit")?.toIntOrNull()?.coerceAtLeast(1) ?: defaultLimit
        val index = c.q("pageIndex")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val items = list.drop(index * limit).take(limit)
        return JSONObject().put("items", JSONArray(items.map(render))).put("totalItems", list.size).put("pageIndex", index).put("limit", limit)
    }

    private fun <T> ordered(list: List<T>, c: Call, default: String, by: (String) -> Comparator<T>?): List<T> {
        val comparator = by(c.q("sortBy") ?: default) ?: return list
        val sorted = list.sortedWith(comparator)
        return if (c.q("order").equals("asc", true)) sorted else sorted.reversed()
    }

    private fun matches(text: String?, query: String) = text != null && text.contains(query.trim(), ignoreCase = true)
    private fun anyTag(itemTags: List<String>, c: Call) = c.q("tags")?.split(',')?.map { it.trim() }?.let { wanted -> itemTags.any { it in wanted } } ?: true
    private fun week() = store.clock() - 7L * 24 * 3600_000

    private fun songOrder(viewer: StubStore.User?): (String) -> Comparator<StubStore.Song>? = { key ->
        when (key) {
            "createdAt", "releaseDate" -> compareBy { it.createdAt }
            "_id", "id" -> compareBy { it.id }
            "playCount", "popular" -> compareBy { store.totalPlays(it) }
            "recentPlayCount" -> compareBy<StubStore.Song> { store.playsOf(it.id, week()) }.thenBy { store.totalPlays(it) }
            "ownPlayCount" -> compareBy { s -> store.plays.count { it.music == s.id && it.user == viewer?.id } }
            "likesCount" -> compareBy { s -> store.likes.count { it.music == s.id } }
            "name", "title" -> compareBy { it.name }
            "duration" -> compareBy { it.duration }
            else -> null // "velravan": the curated order as it stands
        }
    }

    private fun songsFiltered(c: Call, viewer: StubStore.User?): List<StubStore.Song> {
        val podcast = c.q("podcast") ?: listOfNotNull(c.q("artist"), c.q("category")).firstOrNull { it in store.podcasts }
        var list = store.songs.values.toList()
        list = when {
            podcast != null -> list.filter { it.podcast == podcast }
            c.q("type") == "podcast" -> list.filter { it.podcast != null }
            else -> list.filter { it.podcast == null }
        }
        c.q("playlist")?.let { id ->
            if (id !in store.playlists) notFound("پلی‌لیست")
            val members = list.toSet()
            list = store.songsOfPlaylist(id).filter { it in members }
        }
        c.q("album")?.let { id -> list = list.filter { it.album == id } }
        if (podcast == null) c.q("artist")?.let { id -> list = list.filter { id in it.artists } }
        list = list.filter { anyTag(it.tags, c) }
        (c.q("subType") ?: c.q("musicSubType"))?.let { sub -> list = list.filter { it.subType == sub } }
        c.q("search")?.let { q -> list = list.filter { s -> matches(s.name, q) || s.artists.any { matches(store.artists[it]?.name, q) } } }
        return ordered(list, c, if (c.q("playlist") != null) "velravan" else "createdAt", songOrder(viewer))
    }

    private fun playlistsFiltered(c: Call): List<StubStore.Playlist> {
        var list = store.playlists.values.toList()
        list = c.q("user")?.let { user -> list.filter { it.owner == user } } ?: list.filter { it.owner == null }
        val parent = c.q("parent")
        when {
            parent != null -> list = list.filter { it.parent == parent }
            c.q("showCategories") == "true" -> list = list.filter { it.parent == null && store.childrenOf(it.id).isNotEmpty() }
            c.q("tags") == null && c.q("search") == null && c.q("hundred") == null -> list = list.filter { it.parent == null }
        }
        list = list.filter { anyTag(it.tags, c) }
        c.q("musicSubType")?.let { sub -> list = list.filter { it.musicSubType == sub } }
        if (c.q("hundred") == "true") list = list.filter { it.hundred }
        c.q("search")?.let { q -> list = list.filter { matches(it.name, q) } }
        return ordered(list, c, "createdAt") { key ->
            when (key) {
                "createdAt", "_id" -> compareBy { it.createdAt }
                "name" -> compareBy { it.name }
                "playCount" -> compareBy { p -> store.songsOfPlaylist(p.id).sumOf { store.totalPlays(it) } }
                else -> null
            }
        }
    }

    private fun artistsFiltered(c: Call): List<StubStore.Artist> {
        var list = store.artists.values.filter { a -> anyTag(a.tags, c) }
        (c.q("musicSubType") ?: c.q("subType"))?.let { sub -> list = list.filter { it.subType == sub } }
        c.q("search")?.let { q -> list = list.filter { matches(it.name, q) } }
        return ordered(list, c, "playCount") { key ->
            when (key) {
                "name" -> compareBy { it.name }
                "_id", "createdAt" -> compareBy { it.id }
                else -> compareBy { store.artistPlays(it.id) }
            }
        }
    }

    private fun albumsFiltered(c: Call): List<StubStore.Album> {
        var list = store.albums.values.filter { a -> anyTag(a.tags, c) }
        c.q("artist")?.let { id -> list = list.filter { it.artist == id } }
        c.q("search")?.let { q -> list = list.filter { matches(it.name, q) } }
        return ordered(list, c, "createdAt") { key ->
            when (key) {
                "name" -> compareBy { it.name }
                "playCount" -> compareBy { a -> store.songs.values.filter { it.album == a.id }.sumOf { store.totalPlays(it) } }
                else -> compareBy { it.createdAt }
            }
        }
    }

    private fun podcastsFiltered(c: Call): List<StubStore.Podcast> {
        var list = store.podcasts.values.toList()
        c.q("category")?.let { id -> list = list.filter { it.category == id } }
        c.q("search")?.let { q -> list = list.filter { matches(it.name, q) } }
        return ordered(list, c, "createdAt") { key ->
            when (key) {
                "name" -> compareBy { it.name }
                "playCount" -> compareBy { p -> store.songs.values.filter { it.podcast == p.id }.sumOf { store.totalPlays(it) } }
                else -> compareBy { it.createdAt }
            }
        }
    }

    // ---- the API ----

    private fun api(c: Call): JSONObject = when {
        c.at("POST", "v1/auth") -> requestOtp(c)
        c.at("POST", "v1/auth/login/otp") -> loginOtp(c)
        c.at("DELETE", "v1/auth/logout") -> { session(c)?.revoked = true; JSONObject().put("message", "خارج شدید.") }
        c.at("GET", "v1/auth/sessions") -> sessions(c)
        c.at("DELETE", "v1/auth/session/revoke/{}") -> revokeSession(c)
        c.at("DELETE", "v1/auth/session/revoke-other-sessions") -> {
            val current = needSession(c)
            store.activeSessions(current.user).filter { it.id != current.id }.forEach { it.revoked = true }
            JSONObject().put("message", "نشست‌های دیگر بسته شدند.")
        }
        c.at("GET", "v1/profile") -> store.profileJson(needUser(c))
        c.at("PATCH", "v1/profile/update") -> updateProfile(c)
        c.at("POST", "v1/profile/avatar") -> uploadAvatar(c)

        c.at("GET", "v0/main-page-data") -> mainPage(c)
        c.at("GET", "v0/playlist-page-data") -> playlistPage(c)
        c.at("GET", "v0/podcast-page-data") -> podcastPage(c)
        c.at("GET", "v0/trend-report") -> trendReport(c)
        c.at("GET", "v0/music") -> viewer(c).let { v -> page(songsFiltered(c, v), c, 50) { store.songJson(it, v, full = false) } }
        c.at("GET", "v0/music/{}") -> viewer(c).let { v -> store.songJson(store.songs[c.path[2]] ?: notFound("آهنگ"), v) }
        c.at("GET", "v0/similar-musics") -> similar(c)
        c.at("GET", "v0/artist") -> viewer(c).let { v -> page(artistsFiltered(c), c) { store.artistJson(it, v) } }
        c.at("GET", "v0/artist/{}") -> artistDetail(c)
        c.at("GET", "v0/album") -> page(albumsFiltered(c), c) { store.albumJson(it) }
        c.at("GET", "v0/album/{}") -> store.albumJson(store.albums[c.path[2]] ?: notFound("آلبوم"))
        c.at("GET", "v0/playlist") -> viewer(c).let { v -> page(playlistsFiltered(c), c) { store.playlistJson(it, v) } }
        c.at("GET", "v0/playlist/{}") -> viewer(c).let { v -> store.playlistJson(store.playlists[c.path[2]] ?: notFound("پلی‌لیست"), v) }
        c.at("POST", "v0/playlist") -> createPlaylist(c)
        c.at("DELETE", "v0/playlist/{}") -> deletePlaylist(c)
        c.at("GET", "v0/playlist-music") -> playlistMusicList(c)
        c.at("POST", "v0/playlist-music") -> addPlaylistMusic(c)
        c.at("DELETE", "v0/playlist-music/{}") -> removePlaylistMusic(c)
        c.at("GET", "v0/podcast") -> viewer(c).let { v -> page(podcastsFiltered(c), c) { store.podcastJson(it, v) } }
        c.at("GET", "v0/podcast/{}") -> viewer(c).let { v -> store.podcastJson(store.podcasts[c.path[2]] ?: notFound("پادکست"), v) }
        c.at("GET", "v0/general-search") -> search(c, null)
        c.at("GET", "v2/general-search") -> search(c, c.q("type") ?: bad("invalid_type", "نوع جستجو مشخص نیست."))
        c.at("GET", "v0/follow") -> followList(c)
        c.at("POST", "v0/follow") -> toggleFollow(c)

        c.at("POST", "v0/action") -> createAction(c)
        c.at("GET", "v0/action") -> listActions(c)
        c.at("GET", "v0/comment") -> listComments(c)
        c.at("POST", "v0/comment") -> createComment(c)
        c.at("GET", "v0/comment-reaction") -> listCommentReactions(c)
        c.at("POST", "v0/comment-reaction") -> createCommentReaction(c)
        c.at("DELETE", "v0/comment-reaction/{}") -> deleteCommentReaction(c)

        c.at("GET", "v0/product") -> page(store.products.values.sortedBy { it.period }, c, 50) { store.productJson(it) }
        c.at("POST", "v0/order/purchase-subscription") -> purchase(c)
        c.at("POST", "v0/order/discount") -> applyDiscount(c)
        c.at("DELETE", "v0/order/discount") -> removeDiscount(c)
        c.at("POST", "v0/wallet/charge") -> chargeWallet(c)
        c.at("POST", "v0/order/pay") -> payOrder(c)
        c.at("GET", "v0/admin/order/{}") -> store.orderJson(ownOrder(needUser(c), c.path[3]))
        else -> throw StubError(404, "not_found", "مسیر ${c.method} /${c.path.joinToString("/")} وجود ندارد.")
    }

    // ---- sign-in and account ----

    private fun requestOtp(c: Call): JSONObject {
        val mobile = store.normalizeMobile(c.body.str("credential")) ?: bad("invalid_credential", "شماره موبایل معتبر نیست.")
        val code = (10000 + random.nextInt(90000)).toString()
        store.otps[mobile] = StubStore.Otp(code, store.clock() + store.otpTtlSeconds * 1000)
        println("[stand-in server] sign-in code for $mobile: $code")
        return JSONObject().put("message", "کد تأیید ارسال شد.").put("otpLength", 5)
    }

    private fun loginOtp(c: Call): JSONObject {
        val mobile = store.normalizeMobile(c.body.str("credential")) ?: bad("invalid_credential", "شماره موبایل معتبر نیست.")
        val code = c.body.str("") ?: c.body.str("otp") ?: c.body.str("code")
        val otp = store.otps[mobile]
        if (otp == null || otp.used || otp.code != code) bad("invalid_otp", "کد تأیید اشتباه است.")
        if (otp.expiresAt <= store.clock()) bad("otp_expired", "کد تأیید منقضی شده است. دوباره کد بگیرید.")
        val now = store.clock()
        val user = store.userByMobile(mobile) ?: StubStore.User(store.newId(), mobile, store.iso(now)).also { store.users[it.id] = it }
        val revoke = when (val raw = c.body.opt("revokeSessionID")) {
            is JSONArray -> (0 until raw.length()).map { raw.optString(it) }
            is String -> listOf(raw)
            else -> emptyList()
        }
        store.activeSessions(user.id).filter { it.id in revoke }.forEach { it.revoked = true }
        val active = store.activeSessions(user.id)
        if (active.size >= store.maxSessions) {
            throw StubError(
                409, "SESSION_LIMIT", "حداکثر ${store.maxSessions} دستگاه می‌توانند همزمان وارد حساب شوند.",
                JSONObject().put("currentSessions", JSONArray(active.map { sessionJson(it, null) })),
            )
        }
        otp.used = true
        val agent = c.headers.getFirst("User-Agent").orEmpty() + if (c.body.str("socketId") == "android") " (Android)" else ""
        val session = StubStore.Session(store.newId(), user.id, c.body.str("deviceId"), agent.trim(), c.remote, now)
        store.sessions[session.id] = session
        val token = token(session)
        return JSONObject().put("accessToken", token).put("refreshToken", b64(ByteArray(24).also { random.nextBytes(it) }))
            .put("sessionID", session.id).put("user", store.profileJson(user))
    }

    private fun sessionJson(s: StubStore.Session, current: StubStore.Session?) = JSONObject()
        .put("sessionID", s.id).put("_id", s.id).put("id", s.id)
        .put("info", JSONObject().put("userAgent", s.userAgent).put("ipAddress", s.ip).put("deviceId", s.deviceId ?: ""))
        .put("lastUse", store.iso(s.lastUse)).put("createdAt", store.iso(s.createdAt)).put("isCurrent", s.id == current?.id)

    private fun sessions(c: Call): JSONObject {
        val current = needSession(c)
        val list = store.activeSessions(current.user).sortedByDescending { it.lastUse }
        return JSONObject().put("items", JSONArray(list.map { sessionJson(it, current) })).put("totalItems", list.size)
    }

    private fun revokeSession(c: Call): JSONObject {
        val current = needSession(c)
        val target = store.sessions[c.path[4]]?.takeIf { it.user == current.user && !it.revoked } ?: notFound("نشست")
        target.revoked = true
        return JSONObject().put("message", "نشست بسته شد.")
    }

    private fun updateProfile(c: Call): JSONObject {
        val user = needUser(c)
        val b = c.body
        b.str("birth")?.let { birth -> runCatching { LocalDate.parse(birth.take(10)) }.getOrNull() ?: bad("invalid_birth", "تاریخ تولد معتبر نیست.") }
        b.str("profile")?.let { id -> store.media[id]?.takeIf { it.user == user.id } ?: bad("invalid_profile", "تصویر پروفایل پیدا نشد.") }
        if (b.has("firstName")) user.firstName = b.str("firstName")
        if (b.has("username")) user.username = b.str("username")
        if (b.has("lastName")) user.lastName = b.str("lastName")
        if (b.has("name")) user.name = b.str("name")
        if (b.has("email")) user.email = b.str("email")
        if (b.has("city")) user.city = b.str("city")
        if (b.has("sex")) user.sex = b.str("sex")
        if (b.has("birth")) user.birth = b.str("birth")?.take(10)
        b.str("profile")?.let { user.avatarMediaId = it }
        return store.profileJson(user)
    }

    private fun uploadAvatar(c: Call): JSONObject {
        val user = needUser(c)
        val type = c.headers.getFirst("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: bad("invalid_body", "فایل ارسال نشده است.")
        val parts = multipart(c.bytes, boundary)
        val file = parts["file"]?.takeIf { it.second.isNotEmpty() } ?: bad("invalid_body", "فایل ارسال نشده است.")
        val media = StubStore.Media(store.newId(), user.id, file.second, file.first ?: "application/octet-stream")
        store.media[media.id] = media
        val url = store.mediaUrl(media.id)
        return JSONObject().put("id", media.id).put("_id", media.id).put("directLink", url).put("url", url).put("mimeType", media.mime).put("size", media.bytes.size)
    }

    /** name -> (content type, bytes) of each part. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Pair<String?, ByteArray>> {
        val delimiter = "--$boundary".toByteArray()
        val result = HashMap<String, Pair<String?, ByteArray>>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size
            if (partStart + 1 < body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) break
            val part = body.copyOfRange(partStart + 2, next - 2) // past CRLF, before CRLF
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val headerLines = String(part, 0, split, Charsets.UTF_8).split("\r\n")
                val name = headerLines.firstOrNull { it.startsWith("Content-Disposition", true) }?.let { Regex("name=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
                val contentType = headerLines.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
                if (name != null) result[name] = contentType to part.copyOfRange(split + 4, part.size)
            }
            start = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- page data built from the catalogue ----

    private fun songsWhere(viewer: StubStore.User?, limit: Int, order: Comparator<StubStore.Song>, filter: (StubStore.Song) -> Boolean) =
        JSONArray(store.songs.values.filter { it.podcast == null && filter(it) }.sortedWith(order).take(limit).map { store.songJson(it, viewer, full = false) })

    private fun playlistsWhere(viewer: StubStore.User?, limit: Int, filter: (StubStore.Playlist) -> Boolean) =
        JSONArray(store.playlists.values.filter { it.owner == null && filter(it) }.take(limit).map { store.playlistJson(it, viewer) })

    private fun tagged(section: String): (List<String>) -> Boolean = { tags -> store.sectionTags[section]?.let { it in tags } == true }
    private val newest = compareByDescending<StubStore.Song> { it.createdAt }
    private val popular = compareByDescending<StubStore.Song> { store.totalPlays(it) }
    private val recent get() = compareByDescending<StubStore.Song> { store.playsOf(it.id, week()) }.then(popular)

    private fun mainPage(c: Call): JSONObject {
        val v = viewer(c)
        val n = c.q("limit")?.toIntOrNull() ?: 10
        val artists = { filter: (StubStore.Artist) -> Boolean ->
            JSONArray(store.artists.values.filter(filter).sortedByDescending { store.artistPlays(it.id) }.take(n).map { store.artistJson(it, v) })
        }
        val recentComments = { anonymous: Boolean ->
            JSONArray(store.comments.filter { it.isAnonymous == anonymous }.sortedByDescending { it.createdAt }.take(n).map { store.commentJson(it, v) })
        }
        return JSONObject().apply {
            for (section in listOf("turkishPlaylists", "innerMoodsPlaylists", "popPlaylists", "thisIsPlaylists", "recommendedPlaylists", "instrumentalPlaylists", "moodsPlaylists")) {
                put(section, playlistsWhere(v, n) { tagged(section)(it.tags) })
            }
            put("localPlaylists", playlistsWhere(v, n) { it.parent == null && !it.hundred && it.musicSubType == "local" })
            put("foreignPlaylists", playlistsWhere(v, n) { it.parent == null && !it.hundred && it.musicSubType == "foreign" })
            put("newSpecialMusics", songsWhere(v, n, newest) { tagged("newSpecialMusics")(it.tags) })
            put("newLocalMusics", songsWhere(v, n, newest) { it.subType == "local" })
            put("newForeignMusics", songsWhere(v, n, newest) { it.subType == "foreign" })
            put("popularLocalMusics", songsWhere(v, n, popular) { it.subType == "local" })
            put("popularForeignMusics", songsWhere(v, n, popular) { it.subType == "foreign" })
            put("newRapMusics", songsWhere(v, n, newest) { tagged("newRapMusics")(it.tags) })
            put("userRecomLocalMusics", songsWhere(v, n, recent) { tagged("userRecomLocalMusics")(it.tags) })
            put("userRecomForeignMusics", songsWhere(v, n, recent) { tagged("userRecomForeignMusics")(it.tags) })
            put("remixMusics", songsWhere(v, n, recent) { tagged("remixMusics")(it.tags) })
            put("localArtists", artists { it.subType == "local" })
            put("foreignArtists", artists { it.subType == "foreign" })
            put("rapArtists", artists { tagged("rapArtists")(it.tags) })
            put("anonymousComments", recentComments(true))
            put("comments", recentComments(false))
        }
    }

    private fun playlistPage(c: Call): JSONObject {
        val v = viewer(c)
        val n = c.q("limit")?.toIntOrNull() ?: 20
        return JSONObject().apply {
            put("playlistCategories", playlistsWhere(v, n) { it.parent == null && store.childrenOf(it.id).isNotEmpty() })
            put("localPlaylists", playlistsWhere(v, n) { it.parent == null && !it.hundred && it.musicSubType == "local" })
            put("foreignPlaylists", playlistsWhere(v, n) { it.parent == null && !it.hundred && it.musicSubType == "foreign" })
            put("hundredPlaylists", playlistsWhere(v, n) { it.hundred })
            for (section in listOf("recommendedPlaylists", "instrumentalTheBestOf", "instrumentalPlaylists", "classicPlaylists", "epicPlaylists")) {
                put(section, playlistsWhere(v, n) { tagged(section)(it.tags) })
            }
            put("albums", JSONArray(store.albums.values.sortedByDescending { it.createdAt }.take(n).map { store.albumJson(it) }))
        }
    }

    private fun podcastPage(c: Call): JSONObject {
        val v = viewer(c)
        val n = c.q("limit")?.toIntOrNull() ?: 20
        val episodes = store.songs.values.filter { it.podcast != null }
        val followed = store.follows.filter { it.user == v?.id && it.type == "podcast" }.map { it.target }
        val shows = { list: List<StubStore.Podcast> -> JSONArray(list.take(n).map { store.podcastJson(it, v) }) }
        val eps = { list: List<StubStore.Song> -> JSONArray(list.take(n).map { store.songJson(it, v, full = false) }) }
        val showPlays = { p: StubStore.Podcast -> episodes.filter { it.podcast == p.id }.sumOf { store.totalPlays(it) } }
        return JSONObject().apply {
            put("followedPodcasts", shows(followed.mapNotNull { store.podcasts[it] }))
            put("followedEpisodes", eps(episodes.filter { it.podcast in followed }.sortedWith(newest)))
            put("recommendedPodcasts", shows(store.podcasts.values.sortedByDescending(showPlays)))
            put("recommendedEpisodes", eps(episodes.sortedWith(recent)))
            put("popularEpisodes", eps(episodes.sortedWith(popular)))
            put("newestEpisodes", eps(episodes.sortedWith(newest)))
            put("podcastCategories", JSONArray(store.podcastCategories.values.map { store.categoryJson(it) }))
        }
    }

    private fun trendReport(c: Call): JSONObject {
        val v = viewer(c)
        val range = c.q("range").orEmpty().lowercase()
        val days = when {
            range.toIntOrNull() != null -> range.toInt()
            "day" in range || "daily" in range || range == "24h" -> 1
            "week" in range -> 7
            "month" in range -> 30
            "year" in range -> 365
            else -> 7
        }
        val since = store.clock() - days * 24L * 3600_000
        val counts = store.plays.filter { it.at >= since }.groupingBy { it.music }.eachCount()
        val subType = c.q("subType")
        val rows = counts.entries.mapNotNull { (id, total) -> store.songs[id]?.let { it to total } }
            .filter { (s, _) -> (c.q("type") != "music" || s.podcast == null) && (subType == null || s.subType == subType) }
            .sortedByDescending { it.second }
        val limit = c.q("limit")?.toIntOrNull()?.coerceAtLeast(1) ?: 100
        val index = c.q("pageIndex")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val pageRows = rows.drop(index * limit).take(limit)
        return JSONObject().put("data", JSONArray(pageRows.map { (s, total) -> JSONObject().put("item", store.songJson(s, v, full = false)).put("total", total) }))
            .put("totalItems", rows.size)
    }

    private fun similar(c: Call): JSONObject {
        val v = viewer(c)
        val song = store.songs[c.q("musicID") ?: bad("invalid_music", "آهنگ مشخص نیست.")] ?: notFound("آهنگ")
        val scored = store.songs.values.filter { it.id != song.id && it.podcast == null }
            .map { it to (2 * it.artists.count { a -> a in song.artists } + it.tags.count { t -> t in song.tags }) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<StubStore.Song, Int>> { it.second }.thenByDescending { store.totalPlays(it.first) })
            .map { it.first }
        return page(scored, c, 20) { store.songJson(it, v, full = false) }
    }

    private fun artistDetail(c: Call): JSONObject {
        val v = viewer(c)
        val artist = store.artists[c.path[2]] ?: notFound("هنرمند")
        val songs = store.songs.values.filter { artist.id in it.artists }.sortedWith(popular).take(10)
        val related = store.artists.values.filter { it.id != artist.id && it.subType == artist.subType }
            .sortedByDescending { a -> a.tags.count { it in artist.tags } }.take(10)
        return store.artistJson(artist, v).apply {
            artist.bio?.let { put("description", it) }
            put("relatedMusic", JSONArray(songs.map { store.songJson(it, v, full = false) }))
            put("relatedArtists", JSONArray(related.map { store.artistJson(it, v) }))
        }
    }

    private fun search(c: Call, type: String?): JSONObject {
        val v = viewer(c)
        val q = c.q("search")?.trim().orEmpty()
        val limit = c.q("limit")?.toIntOrNull() ?: 20
        val result = JSONObject()
        fun wanted(t: String) = type == null || type == t
        if (wanted("artist")) result.put("artists", JSONArray(store.artists.values.filter { q.isNotEmpty() && matches(it.name, q) }.take(limit).map { store.artistJson(it, v) }))
        if (wanted("music")) result.put("musics", JSONArray(store.songs.values.filter { q.isNotEmpty() && it.podcast == null && (matches(it.name, q) || it.artists.any { a -> matches(store.artists[a]?.name, q) }) }
            .sortedWith(popular).take(limit).map { store.songJson(it, v, full = false) }))
        if (wanted("playlist")) result.put("playlists", JSONArray(store.playlists.values.filter { q.isNotEmpty() && it.owner == null && matches(it.name, q) }.take(limit).map { store.playlistJson(it, v) }))
        if (wanted("album")) result.put("albums", JSONArray(store.albums.values.filter { q.isNotEmpty() && matches(it.name, q) }.take(limit).map { store.albumJson(it) }))
        if (wanted("podcast")) result.put("podcasts", JSONArray(store.podcasts.values.filter { q.isNotEmpty() && matches(it.name, q) }.take(limit).map { store.podcastJson(it, v) }))
        if (result.length() == 0) bad("invalid_type", "نوع جستجو معتبر نیست.")
        return result
    }

    // ---- follows and the user's playlists ----

    private fun followList(c: Call): JSONObject {
        val v = viewer(c)
        val userId = c.q("user") ?: needUser(c).id
        val type = c.q("type")
        val rows = store.follows.filter { it.user == userId && (type == null || it.type == type) }.sortedByDescending { it.at }
        return page(rows, c) { f ->
            JSONObject().put("id", f.id).put("_id", f.id).put("type", f.type).put("createdAt", store.iso(f.at)).apply {
                when (f.type) {
                    "artist" -> store.artists[f.target]?.let { put("artist", store.artistJson(it, v)) } ?: put("artist", f.target)
                    "playlist" -> store.playlists[f.target]?.let { put("playlist", store.playlistJson(it, v)) } ?: put("playlist", f.target)
                    else -> store.podcasts[f.target]?.let { put("podcast", store.podcastJson(it, v)) } ?: put("podcast", f.target)
                }
            }
        }
    }

    private fun toggleFollow(c: Call): JSONObject {
        val user = needUser(c)
        val type = c.body.str("type") ?: bad("invalid_type", "نوع دنبال کردن مشخص نیست.")
        val target = c.body.str(type) ?: bad("invalid_target", "مورد دنبال کردن مشخص نیست.")
        val exists = when (type) {
            "artist" -> target in store.artists
            "playlist" -> target in store.playlists
            "podcast" -> target in store.podcasts
            else -> bad("invalid_type", "نوع دنبال کردن معتبر نیست.")
        }
        if (!exists) notFound()
        val existing = store.follows.firstOrNull { it.user == user.id && it.type == type && it.target == target }
        if (existing != null) store.follows.remove(existing) else store.follows += StubStore.Follow(store.newId(), user.id, type, target, store.clock())
        return JSONObject().put("type", type).put(type, target).put("isFollowing", existing == null).put("followersCount", store.followers(type, target))
    }

    private fun ownPlaylist(user: StubStore.User, id: String): StubStore.Playlist {
        val playlist = store.playlists[id] ?: notFound("پلی‌لیست")
        if (playlist.owner != user.id) throw StubError(403, "forbidden", "این پلی‌لیست متعلق به شما نیست.")
        return playlist
    }

    private fun createPlaylist(c: Call): JSONObject {
        val user = needUser(c)
        c.body.str("user")?.let { if (it != user.id) throw StubError(403, "forbidden", "کاربر نامعتبر است.") }
        val name = c.body.str("name")?.trim() ?: bad("invalid_name", "نام پلی‌لیست را وارد کنید.")
        val playlist = StubStore.Playlist(store.newId(), name, emptyList(), null, null, false, null, store.iso(store.clock()), user.id)
        store.playlists[playlist.id] = playlist
        return store.playlistJson(playlist, user)
    }

    private fun deletePlaylist(c: Call): JSONObject {
        val playlist = ownPlaylist(needUser(c), c.path[2])
        store.playlists.remove(playlist.id)
        store.playlistMusic.removeAll { it.playlist == playlist.id }
        store.follows.removeAll { it.type == "playlist" && it.target == playlist.id }
        return JSONObject().put("message", "پلی‌لیست حذف شد.")
    }

    private fun playlistMusicRow(row: StubStore.PlaylistMusic, v: StubStore.User?) = JSONObject().put("id", row.id).put("_id", row.id)
        .put("playlist", row.playlist).put("createdAt", store.iso(row.at)).apply { store.songs[row.music]?.let { put("music", store.songJson(it, v, full = false)) } }

    private fun playlistMusicList(c: Call): JSONObject {
        val v = viewer(c)
        val rows = store.playlistMusic.filter { r -> (c.q("playlist")?.let { it == r.playlist } ?: true) && (c.q("music")?.let { it == r.music } ?: true) }
        return page(rows, c) { playlistMusicRow(it, v) }
    }

    private fun addPlaylistMusic(c: Call): JSONObject {
        val user = needUser(c)
        val playlist = ownPlaylist(user, c.body.str("playlist") ?: bad("invalid_playlist", "پلی‌لیست مشخص نیست."))
        val song = store.songs[c.body.str("music") ?: bad("invalid_music", "آهنگ مشخص نیست.")] ?: notFound("آهنگ")
        if (store.playlistMusic.any { it.playlist == playlist.id && it.music == song.id }) throw StubError(409, "duplicate", "این آهنگ در پلی‌لیست هست.")
        val row = StubStore.PlaylistMusic(store.newId(), playlist.id, song.id, store.clock())
        store.playlistMusic += row
        return playlistMusicRow(row, user)
    }

    private fun removePlaylistMusic(c: Call): JSONObject {
        val user = needUser(c)
        val row = store.playlistMusic.firstOrNull { it.id == c.path[2] } ?: notFound()
        ownPlaylist(user, row.playlist)
        store.playlistMusic.remove(row)
        return JSONObject().put("message", "آهنگ از پلی‌لیست حذف شد.")
    }

    // ---- actions, comments, reactions ----

    private fun createAction(c: Call): JSONObject {
        val type = c.body.str("type") ?: bad("invalid_type", "نوع عملیات مشخص نیست.")
        val song = store.songs[c.body.str("music") ?: bad("invalid_music", "آهنگ مشخص نیست.")] ?: notFound("آهنگ")
        val now = store.clock()
        if (type == "play_music" || type == "play_podcast") {
            val user = viewer(c)
            if (user != null && !store.hasActiveSubscription(user) && store.plays.count { it.user == user.id } >= store.freePlayLimit) {
                throw StubError(403, "buy_subscription", "سقف پخش رایگان شما تمام شده است. برای ادامه اشتراک پلاس تهیه کنید.")
            }
            val play = StubStore.Play(store.newId(), song.id, user?.id, now)
            store.plays += play
            val url = store.audioUrl(song.id)
            return JSONObject().put("id", play.id).put("type", type).put("music", song.id).put("media128", url).put("media320", url).put("createdAt", store.iso(now))
        }
        val user = needUser(c)
        fun toggle(list: MutableList<StubStore.Mark>): Boolean {
            val existing = list.firstOrNull { it.user == user.id && it.music == song.id }
            if (existing != null) list.remove(existing) else list += StubStore.Mark(store.newId(), user.id, song.id, now)
            return existing == null
        }
        val result = JSONObject().put("type", type).put("music", song.id)
        when (type) {
            "like_music" -> if (toggle(store.likes)) store.dislikes.removeAll { it.user == user.id && it.music == song.id }
            "dislike_music" -> if (toggle(store.dislikes)) store.likes.removeAll { it.user == user.id && it.music == song.id }
            "save_music" -> toggle(store.saves)
            "react_to_music" -> {
                val emoji = c.body.str("") ?: c.body.str("emoji") ?: bad("invalid_emoji", "ری‌اکشن مشخص نیست.")
                store.reactions.removeAll { it.user == user.id && it.music == song.id }
                store.reactions += StubStore.Reaction(store.newId(), user.id, song.id, emoji, now)
                result.put("emoji", emoji)
            }
            else -> bad("invalid_type", "نوع عملیات معتبر نیست.")
        }
        return result.put("isLiked", store.likes.any { it.user == user.id && it.music == song.id })
            .put("isDisliked", store.dislikes.any { it.user == user.id && it.music == song.id })
            .put("isSaved", store.saves.any { it.user == user.id && it.music == song.id })
            .put("likesCount", store.likes.count { it.music == song.id }).put("dislikesCount", store.dislikes.count { it.music == song.id })
    }

    private fun listActions(c: Call): JSONObject {
        val type = c.q("type") ?: bad("invalid_type", "نوع عملیات مشخص نیست.")
        val music = c.q("music")
        val v = viewer(c)
        if (type == "react_to_music" && music != null) {
            val rows = store.reactions.filter { it.music == music }.sortedByDescending { it.at }
            return page(rows, c) { r -> JSONObject().put("id", r.id).put("_id", r.id).put("type", type).put("emoji", r.emoji).put("music", r.music).put("user", JSONObject().put("id", r.user).put("_id", r.user)).put("createdAt", store.iso(r.at)) }
        }
        val user = v ?: needUser(c)
        class Row(val id: String, val music: String, val at: Long, val emoji: String? = null)
        var rows = when (type) {
            "play_music", "play_podcast" -> store.plays.filter { p -> p.user == user.id && (store.songs[p.music]?.podcast != null) == (type == "play_podcast") }.map { Row(it.id, it.music, it.at) }
            "like_music" -> store.likes.filter { it.user == user.id }.map { Row(it.id, it.music, it.at) }
            "dislike_music" -> store.dislikes.filter { it.user == user.id }.map { Row(it.id, it.music, it.at) }
            "save_music" -> store.saves.filter { it.user == user.id }.map { Row(it.id, it.music, it.at) }
            "react_to_music" -> store.reactions.filter { it.user == user.id }.map { Row(it.id, it.music, it.at, it.emoji) }
            else -> bad("invalid_type", "نوع عملیات معتبر نیست.")
        }
        if (music != null) rows = rows.filter { it.music == music }
        c.q("search")?.let { q -> rows = rows.filter { r -> store.songs[r.music]?.let { s -> matches(s.name, q) || s.artists.any { matches(store.artists[it]?.name, q) } } == true } }
        rows = rows.sortedByDescending { it.at }.let { if (c.q("order").equals("asc", true)) it.reversed() else it }
        return page(rows, c) { r ->
            JSONObject().put("id", r.id).put("_id", r.id).put("type", type).put("createdAt", store.iso(r.at)).put("user", JSONObject().put("id", user.id).put("_id", user.id))
                .apply { r.emoji?.let { put("emoji", it) }; store.songs[r.music]?.let { put("music", store.songJson(it, user, full = false)) } }
        }
    }

    private fun listComments(c: Call): JSONObject {
        val v = viewer(c)
        var rows = store.comments.toList()
        c.q("music")?.let { id -> rows = rows.filter { it.music == id } }
        c.q("isAnonymous")?.let { flag -> rows = rows.filter { it.isAnonymous == (flag == "true") } }
        rows = rows.sortedByDescending { it.createdAt }.let { if (c.q("order").equals("asc", true)) it.reversed() else it }
        return page(rows, c, 30) { store.commentJson(it, v) }
    }

    private fun createComment(c: Call): JSONObject {
        val user = needUser(c)
        val song = store.songs[c.body.str("music") ?: bad("invalid_music", "آهنگ مشخص نیست.")] ?: notFound("آهنگ")
        val text = c.body.str("text")?.trim() ?: bad("invalid_text", "متن نظر خالی است.")
        val comment = StubStore.Comment(store.newId(), user.id, song.id, text, c.body.optBoolean("isAnonymous", false), c.body.optInt("time"), store.clock())
        store.comments += comment
        return store.commentJson(comment, user)
    }

    private fun reactionJson(r: StubStore.CommentReaction) = JSONObject().put("id", r.id).put("_id", r.id).put("type", r.type)
        .put("comment", r.comment).put("user", JSONObject().put("id", r.user).put("_id", r.user)).put("createdAt", store.iso(r.at))

    private fun listCommentReactions(c: Call): JSONObject {
        viewer(c)
        val rows = store.commentReactions.filter { r -> c.q("comment")?.let { it == r.comment } ?: true }
        return page(rows, c) { reactionJson(it) }
    }

    private fun createCommentReaction(c: Call): JSONObject {
        val user = needUser(c)
        val comment = store.comments.firstOrNull { it.id == c.body.str("comment") } ?: notFound("نظر")
        val type = c.body.str("type")?.lowercase()?.takeIf { it == "like" || it == "dislike" } ?: bad("invalid_type", "نوع واکنش معتبر نیست.")
        val existing = store.commentReactions.firstOrNull { it.comment == comment.id && it.user == user.id }
        val reaction = existing?.also { it.type = type } ?: StubStore.CommentReaction(store.newId(), comment.id, user.id, type, store.clock()).also { store.commentReactions += it }
        return reactionJson(reaction)
    }

    private fun deleteCommentReaction(c: Call): JSONObject {
        val user = needUser(c)
        val reaction = store.commentReactions.firstOrNull { it.id == c.path[2] } ?: notFound("واکنش")
        if (reaction.user != user.id) throw StubError(403, "forbidden", "این واکنش متعلق به شما نیست.")
        store.commentReactions.remove(reaction)
        return JSONObject().put("message", "واکنش حذف شد.")
    }

    // ---- subscription shop; order/pay is the billing stand-in ----

    private fun ownOrder(user: StubStore.User, id: String?): StubStore.Order =
        store.orders[id ?: bad("invalid_order", "سفارش مشخص نیست.")]?.takeIf { it.user == user.id } ?: notFound("سفارش")

    private fun purchase(c: Call): JSONObject {
        val user = needUser(c)
        val product = store.products[c.body.str("productID") ?: bad("invalid_product", "محصول مشخص نیست.")] ?: notFound("محصول")
        val payFor = c.body.str("payFor")?.let { store.normalizeMobile(it) ?: bad("invalid_credential", "شماره موبایل گیرنده معتبر نیست.") }
        val total = if (c.body.optBoolean("useSecondaryPrice", false)) product.secondaryPrice else product.price
        val order = StubStore.Order(store.newId(), user.id, product.id, payFor, total, store.clock())
        store.orders[order.id] = order
        return store.orderJson(order)
    }

    private fun applyDiscount(c: Call): JSONObject {
        val order = ownOrder(needUser(c), c.body.str("orderID"))
        if (order.status != "pending") bad("order_closed", "این سفارش قابل تغییر نیست.")
        val code = c.body.str("code")?.trim() ?: bad("invalid_discount", "کد تخفیف را وارد کنید.")
        val discount = store.discounts.firstOrNull { it.code.equals(code, true) } ?: bad("invalid_discount", "کد تخفیف معتبر نیست.")
        val period = store.products[order.product]?.period
        if (discount.periods.isNotEmpty() && period !in discount.periods) bad("invalid_discount", "این کد تخفیف برای این اشتراک نیست.")
        order.discountCode = discount.code
        order.discountAmount = if (discount.percent > 0) order.subTotal * discount.percent / 100 else minOf(discount.amount, order.subTotal)
        return store.orderJson(order)
    }

    private fun removeDiscount(c: Call): JSONObject {
        val order = ownOrder(needUser(c), c.q("orderID") ?: c.body.str("orderID"))
        if (order.status != "pending") bad("order_closed", "این سفارش قابل تغییر نیست.")
        order.discountCode = null
        order.discountAmount = 0
        return store.orderJson(order)
    }

    private fun chargeWallet(c: Call): JSONObject {
        val order = ownOrder(needUser(c), c.body.str("orderID"))
        if (order.status != "pending") bad("order_closed", "این سفارش قبلا پرداخت شده است.")
        val amount = c.body.optLong("amount", order.grandTotal)
        return JSONObject().put("orderID", order.id).put("amount", amount).put("paymentUrl", "$baseUrl/pay/${order.id}")
    }

    private fun payOrder(c: Call): JSONObject {
        val order = ownOrder(needUser(c), c.body.str("orderID"))
        if (!order.paid) throw StubError(402, "payment_not_verified", "پرداخت تأیید نشد.")
        if (order.status != "paid") {
            order.status = "paid"
            val product = store.products[order.product] ?: notFound("محصول")
            val target = order.payFor?.let { mobile ->
                store.userByMobile(mobile) ?: StubStore.User(store.newId(), mobile, store.iso(store.clock())).also { store.users[it.id] = it }
            } ?: store.users.getValue(order.user)
            val from = maxOf(store.clock(), target.subscriptionEnd ?: 0)
            target.subscriptionEnd = from + product.period * 30L * 24 * 3600_000
            target.subscriptionOrder = order.id
        }
        return store.orderJson(order)
    }

    // ---- media: WAV per song with HTTP Range, PNG covers, uploaded avatars ----

    private fun media(c: Call): Reply {
        val p = c.path
        return when {
            p.size == 4 && p[1] == "cover" -> Reply(200, StubMedia.png(p[3].removeSuffix(".png")), "image/png")
            p.size == 3 && p[1] == "audio" -> {
                val id = p[2].removeSuffix(".wav")
                if (id !in store.songs) return Reply(404, ByteArray(0), "text/plain")
                ranged(c, wavCache.getOrPut(id) { StubMedia.wav(id, store.wavSeconds) }, "audio/wav")
            }
            p.size == 3 && p[1] == "upload" -> {
                val m = synchronized(store) { store.media[p[2]] } ?: return Reply(404, ByteArray(0), "text/plain")
                Reply(200, m.bytes, m.mime)
            }
            else -> Reply(404, ByteArray(0), "text/plain")
        }
    }

    private fun ranged(c: Call, data: ByteArray, type: String): Reply {
        val header = c.headers.getFirst("Range")
        val match = header?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        val size = data.size
        if (match == null) return Reply(200, data, type, mapOf("Accept-Ranges" to "bytes", "Content-Length" to size.toString()))
        val (a, b) = match.destructured
        val start = if (a.isEmpty()) (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toInt(), size - 1)
        if (start >= size || start > end) return Reply(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */$size"))
        return Reply(206, data.copyOfRange(start, end + 1), type, mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/$size"))
    }

    companion object {
        /** stubs/stub-data.json, looked for from the working directory (the project basedir) upwards. */
        fun readSeedFile(): String {
            val file = System.getProperty("stub.data")?.let(::File)
                ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                    .map { File(it, "stubs/stub-data.json") }.firstOrNull { it.isFile }
                ?: error("stubs/stub-data.json not found")
            return file.readText()
        }

        /** Runs the stand-in server on its own: an optional port as the first argument. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer()
            println("Stand-in server: ${server.start(args.firstOrNull()?.toIntOrNull() ?: 0)}")
            Thread.currentThread().join()
        }
    }
}
