package ir.velravan.nativeapp

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ir.velravan.nativeapp.data.AppUpdateInfo
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.HomeRepository
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.stringOrNull
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppController(
    private val api: VelraVanApi,
) {
    companion object

    /**
     * SupervisorJob keeps one failed load from cancelling the others. Main keeps state writes on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Trend items are cached per period; loadTrend serves a cached period without fetching again.
    private val trendCache: SnapshotStateMap<String, List<Song>> = mutableStateMapOf()
    private var trendPage = 0
    private val trendPageByPeriod = mutableMapOf<String, Int>()
    private val trendHasMoreByPeriod = mutableMapOf<String, Boolean>()

    // Accepts either a JSON object or a plain/HTML "key: value" text body.
    private fun parseUpdateInfo(body: String): AppUpdateInfo? {
        if (body.isBlank()) return null
        val json = runCatching { JSONObject(body) }.getOrNull()
        val map = if (json != null) {
            listOf("version", "dec", "description", "url", "downloadUrl", "link")
                .mapNotNull { key -> json.stringOrNull(key)?.takeIf(String::isNotBlank)?.let { key to it } }
                .toMap()
        } else {
            // Line breaks are turned into newlines before the other tags are stripped, so each
            // "key: value" pair stays on its own line.
            body
                .replace("(?i)<br\\s*/?>".toRegex(), "\n")
                .replace("<[^>]+>".toRegex(), " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .lineSequence()
                .mapNotNull { line ->
                    val colon = line.indexOf(':')
                    if (colon <= 0) return@mapNotNull null
                    line.substring(0, colon).trim().lowercase(Locale.ROOT) to line.substring(colon + 1).trim()
                }
                .toMap()
        }

        val version = (map["version"] ?: map["ver"]).orEmpty().trim()
        val description = (map["dec"] ?: map["description"]).orEmpty().trim()
        // Text keys were lowercased above, so "downloadurl" matches them, while JSON keys keep
        // their case and match "downloadUrl".
        val downloadUrl = (map["url"] ?: map["downloadurl"] ?: map["downloadUrl"] ?: map["link"]).orEmpty().trim()
        // All three fields are required; if any one is blank, no update is reported.
        if (version.isBlank() || description.isBlank() || downloadUrl.isBlank()) return null
        return AppUpdateInfo(version, description, downloadUrl)
    }

    /**
     * Compares the digit runs of each string in order and ignores all other characters, so "1.10"
     * beats "1.9" (10 > 9). A missing part counts as 0, so "1.2" equals "1.2.0". A run too long
     * for Int also counts as 0.
     */
    private fun compareVersions(remote: String, current: String): Int {
        val remoteParts = Regex("\\d+").findAll(remote).map { it.value.toIntOrNull() ?: 0 }.toList()
        val currentParts = Regex("\\d+").findAll(current).map { it.value.toIntOrNull() ?: 0 }.toList()
        val max = maxOf(remoteParts.size, currentParts.size)
        for (index in 0 until max) {
            val left = remoteParts.getOrElse(index) { 0 }
            val right = currentParts.getOrElse(index) { 0 }
            if (left != right) return left.compareTo(right)
        }
        return 0
    }
    fun changeTrendPeriod(period: TrendPeriod) {
        // Re-selecting the current period while it has no items still retries the load.
        if (period == trendPeriod && trendItems.isNotEmpty()) return
        trendPeriod = period
        trendError = null
        trendPage = 0
        trendHasMore = false
        trendItems = trendCache[period.apiValue].orEmpty()
        loadTrend(period)
    }
    fun loadTrend(period: TrendPeriod = trendPeriod) {
        // A cached period is served before the in-flight check, so switching back to it never
        // waits on another request.
        trendCache[period.apiValue]?.let { cached ->
            trendItems = cached
            trendError = null
            trendPage = trendPageByPeriod[period.apiValue] ?: 0
            trendHasMore = trendHasMoreByPeriod[period.apiValue] ?: (cached.size >= 100)
            return
        }
        if (trendLoading) return
        trendLoading = true
        scope.launch {
            trendError = null
            try {
                val rows = withContext(Dispatchers.IO) { api.fetchTrendItems(period.apiValue) }
                val items = HomeRepository.parseTrend(rows)
                trendCache[period.apiValue] = items
                trendPage = 0
                // A full page of 100 rows means another page may exist.
                trendHasMore = items.size >= 100
                trendPageByPeriod[period.apiValue] = 0
                trendHasMoreByPeriod[period.apiValue] = trendHasMore
                if (trendPeriod == period) trendItems = items
            } catch (error: Exception) {
                if (trendPeriod == period) { trendItems = emptyList(); trendError = "خطا در دریافت لیست داغ ترین ها" }
            } finally {
                trendLoading = false
                // When the active period changed while this request was in flight, load the
                // period the user is now viewing.
                if (trendPeriod.apiValue != period.apiValue) loadTrend(trendPeriod)
            }
        }
    }
    fun loadMoreTrend() {
        // Captured before launching, so the results are stored under the period that was
        // requested, even if the user switches meanwhile.
        val period = trendPeriod
        if (trendLoading || trendLoadingMore || !trendHasMore) return
        scope.launch {
            trendLoadingMore = true
            try {
                val nextPage = trendPage + 1
                val rows = withContext(Dispatchers.IO) { api.fetchTrendItems(period.apiValue, nextPage) }
                val more = HomeRepository.parseTrend(rows)
                // Keeps the first copy of any id that comes back on a later page.
                val combined = (trendItems + more).distinctBy { it.id }
                trendItems = combined
                trendCache[period.apiValue] = combined
                trendPage = nextPage
                trendHasMore = more.size >= 100
                trendPageByPeriod[period.apiValue] = trendPage
                trendHasMoreByPeriod[period.apiValue] = trendHasMore
            } catch (error: Exception) {
                trendError = error.message ?: "خطا در دریافت داغ ترین ها"
            } finally { trendLoadingMore = false }
        }
    }
    fun loadPodcasts(force: Boolean = false) {
        // force skips the already-loaded check but still waits for a request in flight.
        if (podcastLoading || (!force && podcastPage != null)) return
        podcastLoading = true
        scope.launch {
            podcastError = null
            try {
                val root = withContext(Dispatchers.IO) { api.fetchPodcastRoot() }
                podcastPage = ContentRepository.parsePodcastPage(root)
            } catch (error: Exception) { podcastError = error.message ?: "خطا در بارگذاری پادکست\u200cها" }
            finally { podcastLoading = false }
        }
    }
}
