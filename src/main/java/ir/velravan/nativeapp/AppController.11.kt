package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController internal constructor(private val scope: CoroutineScope) {

    fun loadRecentPodcasts() {
        if (!isAuthenticated) return
        // Cleared before the launch so loadMoreRecentPodcasts cannot start paging while this
        // reload is still in flight.
        recentPodcastsHasMore = false
        recentPodcastsPage = 0
        scope.launch {
            recentPodcastsLoading = true
            try {
                val response = withContext(Dispatchers.IO) { fetchRecentPodcasts() }
                val items = ContentRepository.parseActions(response)
                recentPodcasts = items
                recentPodcastsPage = 0
                // Without totalItems the first page's size becomes the total, e.g. 37 items gives
                // a total of 37.
                recentPodcastsTotal = intOrNull(response, "totalItems") ?: items.size
                recentPodcastsHasMore = pageHasMore(recentPodcastsTotal, 0, 100, items.size)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در بارگذاری تاریخچه پادکست")
            } finally {
                recentPodcastsLoading = false
            }
        }
    }

    fun loadMoreRecentPodcasts() {
        if (!isAuthenticated || recentPodcastsLoadingMore || !recentPodcastsHasMore) return
        scope.launch {
            recentPodcastsLoadingMore = true
            try {
                val nextPage = recentPodcastsPage + 1
                val response = withContext(Dispatchers.IO) { fetchMoreRecentPodcasts(nextPage) }
                val items = ContentRepository.parseActions(response)
                // Pages can overlap, so duplicates are dropped by id, keeping the copy already in
                // the list.
                recentPodcasts = (recentPodcasts + items).distinctBy { it.id }
                // The page only advances after a successful fetch, so a failed request retries the
                // same page next time.
                recentPodcastsPage = nextPage
                // Keep the previous total when the response has no positive total.
                recentPodcastsTotal = intOrNull(response, "totalItems")
                    ?.takeIf { it > 0 }
                    ?: recentPodcastsTotal
                recentPodcastsHasMore = pageHasMore(recentPodcastsTotal, nextPage, 100, items.size)
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در بارگذاری تاریخچه پادکست")
            } finally {
                recentPodcastsLoadingMore = false
            }
        }
    }

    fun loadLibraryPage(force: Boolean = false) {
        // force bypasses the already-loaded page; an in-flight load is never doubled.
        if (playlistPageLoading || (!force && playlistPage != null)) return
        scope.launch {
            playlistPageLoading = true
            playlistPageError = null
            try {
                playlistPage = ContentRepository.parsePlaylistPage(withContext(Dispatchers.IO) { fetchLibraryPage() })
            } catch (e: Exception) {
                playlistPageError = e.message ?: "خطا در بارگذاری پلی‌لیست‌ها"
            } finally {
                playlistPageLoading = false
            }
        }
    }

    fun changeLibraryQuery(query: String) {
        libraryQuery = query
    }

    fun searchPlaylists(query: String) {
        playlistSearchQuery = query
        playlistSearchHasMore = false
        playlistSearchPage = 0
        // A blank query clears results locally and sends no request.
        if (query.isBlank()) {
            playlistSearchResults = emptyList()
            playlistSearchLoading = false
            return
        }
        scope.launch {
            playlistSearchLoading = true
            // Results are only applied while the query is still the current one.
            try {
                val response = withContext(Dispatchers.IO) { fetchPlaylistSearch(query) }
                if (playlistSearchQuery == query) {
                    val items = ContentRepository.parsePlaylists(response)
                    playlistSearchResults = items
                    playlistSearchTotal = intOrNull(response, "totalItems") ?: items.size
                    playlistSearchHasMore = pageHasMore(playlistSearchTotal, 0, 100, items.size)
                }
            } catch (e: Exception) {
                if (playlistSearchQuery == query) {
                    playlistSearchResults = emptyList()
                }
            } finally {
                // Only the job for the current query clears the flag, so an older search finishing
                // late cannot hide the newer search's loading state.
                if (playlistSearchQuery == query) {
                    playlistSearchLoading = false
                }
            }
        }
    }

    /**
     * Zero-based page index; 0 is the first page.
     */
    private var recentPodcastsPage = 0

    private var recentPodcastsTotal = 0

    private var playlistSearchQuery: String? = null

    private var playlistSearchPage = 0

    private var playlistSearchTotal = 0
}
