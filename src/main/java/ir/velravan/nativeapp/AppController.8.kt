package ir.velravan.nativeapp

import android.content.Context
import ir.velravan.nativeapp.data.AppUpdateInfo
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Excerpt of AppController. This part holds the loaders for recent songs, the home
// page and the app update check, and the requests they make.
// Members used here, declared in other parts:
//   var home: HomeData?
//   var homeLoading: Boolean
//   var recentSongs: List<Song>
//   var recentSongsLoadingMore: Boolean
//   var recentSongsHasMore: Boolean
//   private fun setHomeError(s: String?)
//   private fun setAppUpdateInfo(info: AppUpdateInfo?)
//   private fun setRecentSongsLoading(z: Boolean)
//   private fun setRecentSongsError(s: String?)
//   fun isAuthenticated(): Boolean
//   private fun parseUpdateInfo(s: String): AppUpdateInfo?
//   private fun compareVersions(remote: String, current: String): Int
//   private fun pageHasMore(total: Int, i: Int, limit: Int, count: Int): Boolean
class AppController(
    private val appContext: Context,
    val scope: CoroutineScope,
    private val updateClient: OkHttpClient,
) {
    companion object

    private var recentSongsPage = 0
    private var recentSongsTotal = 0
    private var updateInfoFetched = false

    fun loadRecentSongs() {
        if (!isAuthenticated()) {
            return
        }
        // Cleared before the launch so loadMoreRecentSongs returns early while a refresh is
        // pending.
        recentSongsHasMore = false
        recentSongsPage = 0
        scope.launch {
            setRecentSongsLoading(true)
            setRecentSongsError(null)
            try {
                val root = withContext(Dispatchers.IO) { loadRecentSongsRoot() }
                val songs = ContentRepository.parseActions(root)
                recentSongs = songs
                recentSongsPage = 0
                // If the response has no totalItems, the count of songs received stands in as the
                // total.
                recentSongsTotal = root.intOrNull("totalItems") ?: songs.size
                recentSongsHasMore = pageHasMore(recentSongsTotal, 0, 100, songs.size)
            } catch (e: Exception) {
                setRecentSongsError(e.message ?: "خطا در بارگذاری آهنگ‌های اخیر")
            } finally {
                setRecentSongsLoading(false)
            }
        }
    }

    fun loadMoreRecentSongs() {
        // The guard stops a second page request while one is running or after the last page.
        if (!isAuthenticated() || recentSongsLoadingMore || !recentSongsHasMore) {
            return
        }
        scope.launch {
            recentSongsLoadingMore = true
            try {
                // The page counter only advances after a page loads, so after a failure the next
                // call asks for the same page again.
                val nextPage = recentSongsPage + 1
                val root = withContext(Dispatchers.IO) { loadRecentSongsPage(nextPage) }
                val more = ContentRepository.parseActions(root)
                // Pages may overlap; distinctBy keeps the first song for each id, so earlier
                // entries keep their order.
                recentSongs = (recentSongs + more).distinctBy { it.id }
                recentSongsPage = nextPage
                recentSongsTotal =
                    root.intOrNull("totalItems")?.takeIf { it > 0 } ?: recentSongsTotal
                recentSongsHasMore =
                    pageHasMore(recentSongsTotal, nextPage, 100, more.size)
            } catch (e: Exception) {
                setRecentSongsError(e.message ?: "خطا در بارگذاری آهنگ‌های اخیر")
            } finally {
                recentSongsLoadingMore = false
            }
        }
    }

    fun loadHome(force: Boolean = false) {
        if (homeLoading) {
            return
        }
        if (!force && home != null) {
            return
        }
        // Set before the launch, so a second call made before the coroutine runs returns early.
        homeLoading = true
        scope.launch {
            setHomeError(null)
            try {
                home = withContext(Dispatchers.IO) { loadHomeData() }
            } catch (e: Exception) {
                setHomeError(e.message ?: "خطا در بارگذاری صفحه اصلی")
            } finally {
                homeLoading = false
            }
        }
    }

    private fun loadUpdateInfo() {
        if (updateInfoFetched) {
            return
        }
        // Set before the request, so the check runs once per controller even if it fails.
        updateInfoFetched = true
        scope.launch {
            // Falls back to "1.0.0" when the version name is null or the lookup throws.
            val current = runCatching {
                appContext.packageManager
                    .getPackageInfo(appContext.packageName, 0)
                    .versionName
            }.getOrNull() ?: "1.0.0"
            val remote = withContext(Dispatchers.IO) { requestUpdateInfo("https://updates.example/api/update-check") }
            setAppUpdateInfo(
                if (remote != null && compareVersions(remote.version, current) > 0) remote else null
            )
        }
    }

    /**
     * Any network or parse exception gives null, as does a non-2xx response.
     */
    private fun requestUpdateInfo(url: String): AppUpdateInfo? = runCatching {
        val req = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        updateClient.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                return@use null
            }
            parseUpdateInfo(res.body?.string() ?: "")
        }
    }.getOrNull()
}
