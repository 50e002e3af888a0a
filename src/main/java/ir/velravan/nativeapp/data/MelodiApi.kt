/*
 * Wraps a JSON-over-HTTP backend for an Android music app and keeps its API origin current at
 * runtime. prepareBaseUrl picks the origin at startup: it pings the stored one and falls back to
 * two discovery endpoints. It then opens the ready gate that every execute call waits on. Each
 * typed endpoint method builds a path and query map and goes through execute and executeOnce.
 * These turn non-2xx replies into ApiException and, on I/O failure, retry once on a newly
 * discovered origin or, for GET, after a short pause. The callbacks let the owner store a changed
 * origin and react to rejected tokens.
 */
package ir.velravan.nativeapp.data

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MelodiApi {
    /**
     * Volatile because it is written from IO-dispatched coroutines and read when each request is
     * built; only prepareBaseUrl and recoverBaseUrl change it.
     */
    @Volatile var baseUrl = DEFAULT_BASE_URL
        private set
    /**
     * Called by persistBaseUrl with every origin that is adopted, and also when a failed stored
     * origin is kept.
     */
    var onBaseUrlChanged: ((String) -> Unit)? = null
    /**
     * Fired only from executeOnce on a 401 for a request that carried a token, so uploadAvatar
     * never triggers it.
     */
    var onUnauthorized: (() -> Unit)? = null
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Gate for execute: every call suspends on it until prepareBaseUrl finishes (success or
     * failure) or markReady is called.
     */
    private val ready = CompletableDeferred<Unit>()
    /**
     * Used by executeOnce when timeoutSeconds is below 10, and by uploadAvatar; OkHttp's own retry
     * is disabled, so execute's retry logic is the only one.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Shorter-deadline client used only for the startup ping and origin discovery, so a dead host
     * fails fast.
     */
    internal val bootstrapClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Same settings as client; executeOnce picks it when timeoutSeconds is 10 or more. The
     * timeoutSeconds number only selects a client and is never applied as a timeout itself.
     */
    private val searchClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Joins the current baseUrl and path with a slash and parses the result; toHttpUrl throws if
     * that does not form a valid URL. Null or blank values are skipped, so mapOf("search" to null,
     * "limit" to "10") yields only limit=10.
     */
    internal fun buildUrl(path: String, query: Map<String, String?>): String {
        val builder = "${baseUrl.trimEnd(*charArrayOf())}/${path.trimStart(*charArrayOf())}".toHttpUrl().newBuilder()
        query.forEach { (key, value) -> if (!value.isNullOrBlank()) builder.addQueryParameter(key, value) }
        return builder.build().toString()
    }

    /**
     * Startup origin selection: returns the origin that later requests will use and always reports
     * it through persistBaseUrl.
     */
    suspend fun prepareBaseUrl(stored: String?): String {
        try {
            val storedUrl = normalizeBaseUrl(stored) ?: DEFAULT_BASE_URL
            // Set before the ping so baseUrl already holds a usable value even if discovery later
            // fails.
            baseUrl = storedUrl
            // Any status below 500 counts as alive, so a 404 from the root still keeps the stored
            // origin.
            if (ping(storedUrl)) {
                persistBaseUrl(storedUrl)
                return storedUrl
            }
            Log.w("MelodiApi", "Stored API origin failed: $storedUrl")
            val discoveredUrl = fetchLatestBaseUrl()
            if (discoveredUrl != null) {
                baseUrl = discoveredUrl
                persistBaseUrl(discoveredUrl)
            } else {
                // Discovery failed too, so the unreachable stored origin is kept and reported
                // rather than leaving baseUrl unset.
                persistBaseUrl(storedUrl)
            }
            return discoveredUrl ?: storedUrl
        } finally {
            // Runs even when ping or discovery throws, so requests waiting in execute are never
            // left suspended forever.
            if (!ready.isCompleted) ready.complete(Unit)
        }
    }

    /** Unblocks pending requests without running base URL discovery. */
    fun markReady() {
        if (!ready.isCompleted) ready.complete(Unit)
    }

    /**
     * Single reporting point for an adopted origin: callback first, then an info log.
     */
    private fun persistBaseUrl(value: String) {
        onBaseUrlChanged?.invoke(value)
        Log.i("MelodiApi", "API origin: $value")
    }

    /**
     * Runs the blocking OkHttp call on the IO dispatcher; any thrown exception (DNS, timeout,
     * refused connection) maps to false.
     */
    private suspend fun ping(origin: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(origin).get().build()
            bootstrapClient.newCall(request).execute().use { response -> response.code < 500 }
        }.getOrDefault(false)
    }

    /**
     * Tries the primary discovery endpoint, then the fallback; null only when both yield nothing
     * usable.
     */
    private suspend fun fetchLatestBaseUrl(): String? =
        fetchOrigin(DISCOVERY_URL) ?: run {
            Log.w("MelodiApi", "GitHub discovery failed, trying fallback endpoint")
            fetchOrigin(DISCOVERY_FALLBACK_URL)
        }

    /**
     * The response body is treated as a bare origin string. Non-2xx replies, unparseable text and
     * non-https results all give null, so discovery can only switch to an https origin.
     */
    private suspend fun fetchOrigin(url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url).get().build()
            bootstrapClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null
                else normalizeBaseUrl(response.body?.string())?.takeIf { it.toHttpUrlOrNull()?.isHttps == true }
            }
        }.getOrNull()
    }

    /**
     * Called after an I/O failure; returns null when discovery fails or points back at the origin
     * that just failed, so execute does not retry against the same host through this path.
     */
    private suspend fun recoverBaseUrl(failedOrigin: String): String? {
        val discovered = fetchLatestBaseUrl() ?: return null
        if (discovered == failedOrigin) return null
        baseUrl = discovered
        persistBaseUrl(discovered)
        return discovered
    }

    internal fun normalizeBaseUrl(value: String?): String? {
        val clean = value?.trim()?.trim(*charArrayOf())
        if (clean.isNullOrBlank()) return null
        val withScheme = if (clean.startsWith("http://", ignoreCase = true) || clean.startsWith("https://", ignoreCase = true)) clean else "https://$clean"
        val normalized = withScheme.trimEnd(*charArrayOf())
        return normalized.takeIf { normalized.toHttpUrlOrNull() != null }
    }

    /** On I/O failure, retries on a newly discovered origin; GET requests otherwise retry once after a short pause. */
    private suspend fun execute(
        path: String,
        method: String,
        body: JSONObject? = null,
        query: Map<String, String?> = emptyMap(),
        token: String? = null,
        timeoutSeconds: Int = 5,
    ): String {
        // Blocks here until startup origin selection has finished.
        ready.await()
        // Captured before the attempt so recovery compares against the origin actually used, even
        // if another call changes baseUrl meanwhile.
        val servedOrigin = baseUrl
        return try {
            executeOnce(path, method, body, query, token, timeoutSeconds)
        } catch (error: IOException) {
            val recovered = recoverBaseUrl(servedOrigin)
            // executeOnce rebuilds the URL from the updated baseUrl, so this single retry goes to
            // the new origin for any method; its failure propagates.
            if (recovered != null && recovered != servedOrigin) {
                return executeOnce(path, method, body, query, token, timeoutSeconds)
            }
            // Without a new origin, POST, PATCH and DELETE are not repeated; the original error is
            // rethrown.
            if (method != "GET") throw error
            // GET gets one more try on the same origin after 350 ms; a second failure propagates
            // to the caller.
            delay(350)
            executeOnce(path, method, body, query, token, timeoutSeconds)
        }
    }

    private suspend fun executeOnce(
        path: String,
        method: String,
        body: JSONObject? = null,
        query: Map<String, String?> = emptyMap(),
        token: String? = null,
        timeoutSeconds: Int = 5,
    ): String = withContext(Dispatchers.IO) {
        // The Authorization header is added only when a token is given, so anonymous calls send no
        // credential.
        val request = Request.Builder()
            .url(buildUrl(path, query))
            .header("Accept", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply {
                // POST and PATCH send an empty JSON object when body is null; any method string
                // other than POST, PATCH or DELETE becomes GET.
                when (method) {
                    "POST" -> post((body ?: JSONObject()).toString().toRequestBody(jsonMediaType))
                    "PATCH" -> patch((body ?: JSONObject()).toString().toRequestBody(jsonMediaType))
                    "DELETE" -> delete()
                    else -> get()
                }
            }
            .build()
        val activeClient = if (timeoutSeconds >= 10) searchClient else client
        activeClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Paths containing "logout" (any case) are excluded so a rejected logout does not
                // raise another unauthorized event; the error is still thrown afterwards.
                if (response.code == 401 && token != null && !path.contains("logout", true)) onUnauthorized?.invoke()
                throw parseError(response.code, raw)
            }
            raw
        }
    }

    /**
     * Looks for error.type and error.message, then a top-level message, then a fixed message. For
     * example, {"error":{"type":"X","message":"m"}} gives type X and message m; {"message":"m2"}
     * gives message m2 and null type. The raw body is kept as payload for callers such as
     * loginOtp.
     */
    internal fun parseError(statusCode: Int, body: String): ApiException {
        val root = runCatching { JSONObject(body) }.getOrNull()
        val error = root?.optJSONObject("error")
        val type = error?.optString("type")?.takeIf { it.isNotBlank() }
        val message = error?.optString("message")?.takeIf { it.isNotBlank() }
            ?: root?.optString("message")?.takeIf { it.isNotBlank() }
            ?: "خطا در ارتباط با سرور. لطفا دوباره تلاش کنید."
        return ApiException(message = message, statusCode = statusCode, type = type, payload = body)
    }

    /**
     * Any body that is not a JSON object, including an empty one, becomes an ApiException with a
     * fixed message.
     */
    internal fun parseObject(raw: String): JSONObject = runCatching { JSONObject(raw) }.getOrNull()
        ?: throw ApiException("پاسخ نامعتبر از سرور دریافت شد.")

    /**
     * Accepts a top-level array, or an object whose "data" or else "items" yields an array via
     * arrayOrNull. An object with neither gives an empty array, and a body that is neither array
     * nor object throws from parseObject.
     */
    private fun parseArray(raw: String): JSONArray = runCatching { JSONArray(raw) }.getOrNull()
        ?: parseObject(raw).run { arrayOrNull("data") ?: arrayOrNull("items") ?: JSONArray() }

    suspend fun getJson(
        path: String,
        query: Map<String, String?> = emptyMap(),
        token: String? = null,
        timeoutSeconds: Int = 5,
    ): JSONObject = parseObject(execute(path, "GET", query = query, token = token, timeoutSeconds = timeoutSeconds))

    /**
     * Always uses the default timeoutSeconds, so it always goes through client.
     */
    suspend fun getArray(
        path: String,
        query: Map<String, String?> = emptyMap(),
        token: String? = null,
    ): JSONArray = parseArray(execute(path, "GET", query = query, token = token))

    suspend fun postJson(
        path: String,
        body: JSONObject = JSONObject(),
        query: Map<String, String?> = emptyMap(),
        token: String? = null,
    ): JSONObject = parseObject(execute(path, "POST", body, query, token))

    suspend fun patchJson(
        path: String,
        body: JSONObject = JSONObject(),
        query: Map<String, String?> = emptyMap(),
        token: String? = null,
    ): JSONObject = parseObject(execute(path, "PATCH", body, query, token))

    /**
     * HTTP errors still throw, but a success body that is empty or not a JSON object yields an
     * empty JSONObject.
     */
    suspend fun deleteJson(
        path: String,
        query: Map<String, String?> = emptyMap(),
        token: String? = null,
    ): JSONObject = execute(path, "DELETE", query = query, token = token)
        .let { raw -> runCatching { parseObject(raw) }.getOrDefault(JSONObject()) }

    /**
     * The response is discarded; signUp is always sent as true.
     */
    suspend fun requestOtp(credential: String) {
        execute("v1/auth", "POST", JSONObject().apply {
            put("credential", credential)
            put("signUp", true)
        })
    }

    /**
     * Either returns tokens or throws SessionLimitException listing the sessions the user may
     * revoke and pass back as revokeSessionIds.
     */
    suspend fun loginOtp(
        credential: String,
        otp: String,
        deviceId: String,
        revokeSessionIds: List<String> = emptyList(),
    ): LoginResult {
        val body = JSONObject().apply {
            put("credential", credential)
            put("", otp)
            put("deviceId", deviceId)
            put("socketId", "android")
            // One id is sent as a plain string and several as a JSON array, e.g. ["a"] gives "a"
            // and ["a","b"] gives ["a","b"].
            if (revokeSessionIds.isNotEmpty()) {
                if (revokeSessionIds.size == 1) put("revokeSessionID", revokeSessionIds.first())
                else put("revokeSessionID", JSONArray(revokeSessionIds))
            }
        }
        val raw = try {
            execute("v1/auth/login/otp", "POST", body)
        } catch (error: ApiException) {
            // A session-limit rejection is recognised by its error type containing SESSION or by
            // the raw payload mentioning currentSessions; other API errors are rethrown unchanged.
            if (error.type?.contains("SESSION", ignoreCase = true) == true ||
                error.payload?.contains("currentSessions", ignoreCase = true) == true
            ) {
                // The error payload may be wrapped like a success payload, so the same unwrapping
                // is applied before reading currentSessions.
                val root = runCatching { JSONObject(error.payload.orEmpty()) }.getOrNull()?.unwrapLoginPayload()
                throw SessionLimitException(
                    devices = mapSessionDevices(root?.optJSONArray("currentSessions")),
                    message = "حداکثر ۲ دستگاه می‌توانند همزمان وارد حساب شوند. برای ورود از این دستگاه، نشست‌های لازم را انتخاب کنید تا از آن‌ها خارج شوید.",
                )
            }
            throw error
        }
        val data = parseObject(raw).unwrapLoginPayload()
        // A 2xx reply can also report the limit through a sessionLimited flag; this is handled the
        // same way as the error case.
        if (data.optBoolean("sessionLimited", false)) {
            throw SessionLimitException(
                devices = mapSessionDevices(data.optJSONArray("currentSessions")),
                message = "حداکثر ۲ دستگاه می‌توانند همزمان وارد حساب شوند. برای ورود از این دستگاه، نشست‌های لازم را انتخاب کنید تا از آن‌ها خارج شوید.",
            )
        }
        // Accepts either accessToken or access_token; a blank result is rejected, while a blank
        // refreshToken simply becomes null.
        val accessToken = data.optString("accessToken").ifBlank { data.optString("access_token") }
        if (accessToken.isBlank()) throw ApiException("توکن دریافتی از سرور معتبر نیست. لطفاً دوباره تلاش کنید.")
        return LoginResult(accessToken = accessToken, refreshToken = data.optString("refreshToken").ifBlank { null }, user = data.optJSONObject("user"))
    }

    /**
     * Prefers data.data, then data, then the object itself, so
     * {"data":{"data":{"accessToken":"t"}}} and {"accessToken":"t"} both yield the object holding
     * accessToken.
     */
    private fun JSONObject.unwrapLoginPayload(): JSONObject =
        optJSONObject("data")?.optJSONObject("data") ?: optJSONObject("data") ?: this

    /**
     * Null input gives an empty list; non-object entries and entries with no id after the key
     * fallbacks are skipped.
     */
    fun mapSessionDevices(array: JSONArray?): List<SessionLimitDevice> =
        buildList {
            if (array == null) return@buildList
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("").ifBlank { item.optString("") }.ifBlank { item.optString("sessionID") }
                if (id.isBlank()) continue
                val info = item.optJSONObject("info")
                val userAgent = info?.optString("userAgent").orEmpty().ifBlank { item.optString("userAgent") }
                // The first matching branch on the user agent (from info, else the item) picks the
                // fixed device title.
                val device = when {
                    userAgent.contains("Android", ignoreCase = true) -> "دستگاه اندروید"
                    userAgent.contains("iPhone", ignoreCase = true) || userAgent.contains("", ignoreCase = true) -> "دستگاه آیفون"
                    userAgent.isNotBlank() -> "مرورگر وب"
                    else -> "دستگاه ناشناس"
                }
                // Tries address fields under info first, then the item's own ipAddress; if all are
                // blank, a fixed placeholder subtitle is shown.
                val ip = info?.optString("ipAddress").orEmpty().ifBlank { info?.optString("").orEmpty() }.ifBlank { item.optString("ipAddress") }
                add(SessionLimitDevice(id = id, title = device, subtitle = if (ip.isBlank()) "نشست فعال" else ip))
            }
        }

    /**
     * Every failure is swallowed, and a 401 here does not fire onUnauthorized because the path
     * contains logout.
     */
    suspend fun logout(token: String?) {
        runCatching { execute("v1/auth/logout", "DELETE", token = token) }
    }

    /**
     * Search calls pass timeoutSeconds 10 and so run on searchClient.
     */
    suspend fun generalSearchAll(query: String): JSONObject = getJson("v0/general-search", mapOf("search" to query, "limit" to "100", "pageIndex" to "0", "sortBy" to "velravan", "order" to "desc"), timeoutSeconds = 10)
    suspend fun generalSearchByType(query: String, type: String): JSONObject = getJson("v2/general-search", mapOf("search" to query, "type" to type), timeoutSeconds = 10)
    suspend fun searchFeaturedPlaylists(): JSONObject = getJson("v0/playlist", mapOf("showCategories" to "true", "limit" to "48", "pageIndex" to "0", "sortBy" to "createdAt", "order" to "desc"))
    suspend fun mainPage(token: String?): JSONObject = getJson("v0/main-page-data", mapOf("limit" to "10", "pageIndex" to "0", "sortBy" to "", "order" to "desc"), token)
    /**
     * Returns the response's data array, or an empty array when it is absent.
     */
    suspend fun trendReport(range: String, pageIndex: Int = 0, limit: Int = 100): JSONArray {
        val response = getJson("v0/trend-report", mapOf("type" to "music", "subType" to "local", "range" to range, "pageIndex" to pageIndex.toString(), "limit" to limit.toString()), timeoutSeconds = 10)
        return response.optJSONArray("data") ?: JSONArray()
    }
    suspend fun podcastPage(token: String?): JSONObject = getJson("v0/podcast-page-data", mapOf("limit" to "20", "pageIndex" to "0", "sortBy" to "", "order" to "desc"), token)
    /**
     * Null search or categoryId values are dropped from the query by buildUrl.
     */
    suspend fun listPodcasts(token: String?, search: String? = null, categoryId: String? = null, limit: Int = 100, timeoutSeconds: Int = 5): JSONObject = getJson("v0/podcast", mapOf("search" to search, "category" to categoryId, "limit" to limit.toString(), "pageIndex" to "0", "sortBy" to "", "order" to "desc"), token, timeoutSeconds)
    suspend fun podcastDetail(id: String, token: String?): JSONObject = getJson("v0/podcast/$id", token = token)
    suspend fun listMusics(
        token: String?,
        podcastId: String? = null,
        playlistId: String? = null,
        albumId: String? = null,
        artistId: String? = null,
        search: String? = null,
        type: String? = null,
        tags: String? = null,
        subType: String? = null,
        pageIndex: Int = 0,
        limit: Int = 50,
        sortBy: String = "createdAt",
        order: String = "desc",
        timeoutSeconds: Int = 5,
    ): JSONObject = getJson(
        "v0/music",
        mapOf("podcast" to podcastId, "playlist" to playlistId, "album" to albumId, "artist" to artistId, "search" to search, "type" to type, "tags" to tags, "subType" to subType, "limit" to limit.toString(), "pageIndex" to pageIndex.toString(), "sortBy" to sortBy, "order" to order),
        token,
        timeoutSeconds,
    )
    suspend fun musicDetail(id: String, token: String?): JSONObject = getJson("v0/music/$id", token = token)
    suspend fun playlistPage(token: String?): JSONObject = getJson("v0/playlist-page-data", token = token)
    /**
     * hundred is sent as "true" only when set; false maps to null and is left out of the query.
     */
    suspend fun listPlaylists(token: String?, userId: String? = null, search: String? = null, tagId: String? = null, parentId: String? = null, musicSubType: String? = null, hundred: Boolean = false, pageIndex: Int = 0, limit: Int = 100, sortBy: String = "createdAt", order: String = "desc", timeoutSeconds: Int = 5): JSONObject = getJson("v0/playlist", mapOf("user" to userId, "search" to search, "tags" to tagId, "parent" to parentId, "musicSubType" to musicSubType, "hundred" to hundred.takeIf { it }?.let { "true" }, "limit" to limit.toString(), "pageIndex" to pageIndex.toString(), "sortBy" to sortBy, "order" to order), token, timeoutSeconds)
    suspend fun playlistDetail(id: String, token: String?): JSONObject = getJson("v0/playlist/$id", token = token)
    /**
     * Returns only whether the call succeeded; the response body and any error detail are
     * discarded.
     */
    suspend fun createPlaylist(token: String?, userId: String, name: String): Boolean = runCatching {
        postJson("v0/playlist", JSONObject().put("user", userId).put("name", name), token = token)
    }.isSuccess
    suspend fun deletePlaylist(token: String?, id: String): Boolean = runCatching { deleteJson("v0/playlist/$id", token = token) }.isSuccess

    /**
     * Follow calls post to one endpoint and differ only in type and id key; any successful reply
     * counts as true.
     */
    suspend fun toggleArtistFollow(token: String?, artistId: String): Boolean = runCatching {
        postJson("v0/follow", JSONObject().put("type", "artist").put("artist", artistId), token = token)
    }.isSuccess
    suspend fun togglePlaylistFollow(token: String?, playlistId: String): Boolean = runCatching {
        postJson("v0/follow", JSONObject().put("type", "playlist").put("playlist", playlistId), token = token)
    }.isSuccess
    /**
     * True when the filtered items list has at least one entry; any failure also gives false, the
     * same as not being a member.
     */
    suspend fun playlistMembership(token: String?, playlistId: String, musicId: String): Boolean = runCatching {
        (getJson("v0/playlist-music", mapOf("playlist" to playlistId, "music" to musicId, "limit" to "1", "pageIndex" to "0"), token).arrayOrNull("items")?.length() ?: 0) > 0
    }.getOrDefault(false)
    suspend fun addMusicToPlaylist(token: String?, playlistId: String, musicId: String): Boolean = runCatching {
        postJson("v0/playlist-music", JSONObject().put("playlist", playlistId).put("music", musicId), token = token)
    }.isSuccess
    /**
     * Takes the playlist-music link id, not the playlist and music ids.
     */
    suspend fun removeMusicFromPlaylist(token: String?, playlistMusicId: String): Boolean = runCatching { deleteJson("v0/playlist-music/$playlistMusicId", token = token) }.isSuccess
    suspend fun artistDetail(id: String, token: String?): JSONObject = getJson("v0/artist/$id", token = token)
    suspend fun albumDetail(id: String, token: String?): JSONObject = getJson("v0/album/$id", token = token)
    suspend fun listAlbums(token: String?, tagId: String? = null, limit: Int = 100, artistId: String? = null, pageIndex: Int = 0, sortBy: String = "createdAt", order: String = "desc"): JSONObject = getJson("v0/album", mapOf("tags" to tagId, "artist" to artistId, "limit" to limit.toString(), "pageIndex" to pageIndex.toString(), "sortBy" to sortBy, "order" to order), token)
    suspend fun listArtists(token: String?, subType: String? = null, tags: String? = null, limit: Int = 100, pageIndex: Int = 0, sortBy: String = "playCount"): JSONObject = getJson("v0/artist", mapOf("musicSubType" to subType, "tags" to tags, "limit" to limit.toString(), "pageIndex" to pageIndex.toString(), "sortBy" to sortBy, "order" to "desc"), token)
    suspend fun similarMusics(id: String, token: String?): JSONObject = getJson("v0/similar-musics", mapOf("musicID" to id), token)

    /**
     * A buy_subscription error type becomes PaywallException with the server message or a fixed
     * fallback; other errors pass through.
     */
    suspend fun createAction(token: String?, musicId: String, type: String, emoji: String? = null): JSONObject =
        try {
            postJson("v0/action", JSONObject().put("music", musicId).put("type", type).apply { if (emoji != null) put("", emoji) }, token = token)
        } catch (error: ApiException) {
            if (error.type == "buy_subscription") throw PaywallException(error.message ?: "برای ادامه اشتراک پلاس لازم است.") else throw error
        }

    /**
     * Creates a play_music action and reads the three quality fields from its unwrapped data
     * through mediaUrlOf; PaywallException from createAction propagates.
     */
    suspend fun playMusic(id: String, token: String?): PlaybackUrls {
        val data = createAction(token, id, "play_music").unwrapData()
        return PlaybackUrls(
            mediaUrlOf(data.opt("media128")),
            mediaUrlOf(data.opt("media320")),
            mediaUrlOf(data.opt("mediaFlac")),
        )
    }

    suspend fun listComments(token: String?, musicId: String, limit: Int = 30): JSONObject = getJson("v0/comment", mapOf("music" to musicId, "limit" to limit.toString(), "pageIndex" to "0", "sortBy" to "createdAt", "order" to "desc"), token)
    suspend fun listEmojiReactions(token: String?, musicId: String, limit: Int = 200): JSONObject = getJson(
        "v0/action",
        mapOf("music" to musicId, "type" to "react_to_music", "limit" to limit.toString(), "pageIndex" to "0", "sortBy" to "createdAt", "order" to "desc"),
        token,
    )
    suspend fun listCommentsPage(token: String?, anonymous: Boolean, limit: Int = 100, pageIndex: Int = 0): JSONObject = getJson("v0/comment", mapOf("isAnonymous" to anonymous.toString(), "limit" to limit.toString(), "pageIndex" to pageIndex.toString()), token)
    suspend fun createComment(token: String?, musicId: String, text: String): Boolean = runCatching {
        // Comments are always posted with time 0 and isAnonymous false.
        postJson("v0/comment", JSONObject().put("music", musicId).put("text", text).put("time", 0).put("isAnonymous", false), token = token)
    }.isSuccess
    suspend fun listCommentReactions(commentId: String, token: String? = null): JSONObject = getJson("v0/comment-reaction", mapOf("comment" to commentId, "limit" to "100", "pageIndex" to "0"), token)
    /**
     * Unlike deleteCommentReaction, failures here throw instead of becoming false.
     */
    suspend fun createCommentReaction(token: String?, commentId: String, userId: String, type: String): JSONObject = postJson("v0/comment-reaction", JSONObject().put("comment", commentId).put("type", type).put("user", userId), token = token)
    suspend fun deleteCommentReaction(token: String?, reactionId: String): Boolean = runCatching { deleteJson("v0/comment-reaction/$reactionId", token = token) }.isSuccess
    suspend fun listActions(
        token: String?,
        type: String,
        pageIndex: Int = 0,
        limit: Int = 100,
        search: String? = null,
        sortBy: String = "",
        isRecent: String = "false",
        timeoutSeconds: Int = 5,
    ): JSONObject =
        getJson("v0/action", mapOf("type" to type, "limit" to limit.toString(), "pageIndex" to pageIndex.toString(), "sortBy" to sortBy, "order" to "desc", "search" to search, "isRecent" to isRecent), token, timeoutSeconds)
    suspend fun products(): JSONObject = getJson("v0/product", mapOf("limit" to "50", "pageIndex" to "0", "sortBy" to "period", "order" to ""))
    /**
     * payFor is included only when it is non-blank.
     */
    suspend fun purchaseSubscription(token: String?, productId: String, payFor: String?, useSecondaryPrice: Boolean): JSONObject = postJson(
        "v0/order/purchase-subscription",
        JSONObject().put("productID", productId).put("useSecondaryPrice", useSecondaryPrice).apply { if (!payFor.isNullOrBlank()) put("payFor", payFor) },
        token = token,
    )
    suspend fun applyOrderDiscount(token: String?, orderId: String, code: String): JSONObject = postJson("v0/order/discount", JSONObject().put("orderID", orderId).put("code", code), token = token)
    /**
     * The order id goes in the query string because this DELETE carries no body.
     */
    suspend fun removeOrderDiscount(token: String?, orderId: String): JSONObject = deleteJson("v0/order/discount", mapOf("orderID" to orderId), token)
    suspend fun chargeWallet(token: String?, orderId: String, amount: Long): JSONObject = postJson("v0/wallet/charge", JSONObject().put("orderID", orderId).put("amount", amount), token = token)
    suspend fun payOrder(token: String?, orderId: String): JSONObject = postJson("v0/order/pay", JSONObject().put("orderID", orderId), token = token)
    suspend fun orderSummary(token: String?, orderId: String): JSONObject = getJson("v0/admin/order/$orderId", token = token)
    suspend fun profile(token: String?): JSONObject = getJson("v1/profile", token = token)
    suspend fun updateProfile(token: String?, body: JSONObject): JSONObject = patchJson("v1/profile/update", body, token = token)
    /**
     * Sent directly rather than through execute: no wait on the ready gate, no origin recovery or
     * retry, and no onUnauthorized on 401. Errors and body parsing match executeOnce.
     */
    suspend fun uploadAvatar(token: String?, userId: String, bytes: ByteArray, mimeType: String): JSONObject = withContext(Dispatchers.IO) {
        // Multipart form: the image bytes as part "file" with filename "avatar" and the given MIME
        // type, plus the user id as part "user".
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar", bytes.toRequestBody(mimeType.toMediaType()))
            .addFormDataPart("user", userId)
            .build()
        val request = Request.Builder()
            .url(buildUrl("v1/profile/avatar", emptyMap()))
            .header("Accept", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .post(multipart)
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw parseError(response.code, raw)
            parseObject(raw)
        }
    }
    suspend fun sessions(token: String?): JSONObject = getJson("v1/auth/sessions", token = token)
    /**
     * Session revocations report only success or failure; errors are swallowed.
     */
    suspend fun revokeSession(token: String?, sessionId: String): Boolean = runCatching { deleteJson("v1/auth/session/revoke/$sessionId", token = token) }.isSuccess
    suspend fun revokeOtherSessions(token: String?): Boolean = runCatching { deleteJson("v1/auth/session/revoke-other-sessions", token = token) }.isSuccess

    /**
     * Default origin and the two discovery endpoints used by prepareBaseUrl and recoverBaseUrl.
     */
    companion object {
        const val DEFAULT_BASE_URL = "https://api.music-service.example"
        const val DISCOVERY_URL = "https://raw.githubusercontent.com/example-owner/link/refs/heads/main/server-native"
        const val DISCOVERY_FALLBACK_URL = "https://origin-fallback.example/api-user/origin-url.php"
    }
}
