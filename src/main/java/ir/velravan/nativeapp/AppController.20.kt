package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.SearchResults
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    internal val prefs: AppPrefs,
    internal val api: MelodiApi,
    internal val scope: CoroutineScope,
) {

    companion object {
        private const val ACTION_PAGE_SIZE = 100
    }

    private var songsListPage: Int = 0
    private var songsListTotal: Int = 0

    private fun loadActionSongs(type: String, liked: Boolean) {
        if (!isAuthenticated) return
        // Cleared before launching so a load-more cannot start against the old list while this
        // reload is pending.
        songsListHasMore = false
        songsListPage = 0
        scope.launch {
            songsListLoading = true
            songsListLoadingMore = false
            songsListError = null
            try {
                val json = withContext(Dispatchers.IO) { fetchActions(type) }
                val list = ContentRepository.parseActions(json)
                if (liked) {
                    likedSongs = list
                } else {
                    savedSongs = list
                }
                songsListPage = 0
                // Without totalItems, the first page's own size is used as the total.
                songsListTotal = intOrNull(json, "totalItems") ?: list.size
                songsListHasMore = pageHasMore(songsListTotal, 0, ACTION_PAGE_SIZE, list.size)
            } catch (e: Exception) {
                songsListError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
            } finally {
                songsListLoading = false
            }
        }
    }

    fun loadMoreActionSongs(liked: Boolean) {
        if (!isAuthenticated || songsListLoadingMore || !songsListHasMore) return
        val endpoint = if (liked) "like_music" else "save_music"
        scope.launch {
            songsListLoadingMore = true
            try {
                val nextPage = songsListPage + 1
                val json = withContext(Dispatchers.IO) { fetchActionsPage(endpoint, nextPage) }
                val list = ContentRepository.parseActions(json)
                if (liked) {
                    // distinctBy keeps the first occurrence, so items already shown win over any
                    // repeats returned on overlapping pages.
                    likedSongs = (likedSongs + list).distinctBy { it.id }
                } else {
                    savedSongs = (savedSongs + list).distinctBy { it.id }
                }
                // The page advances only after a successful fetch, so a failed load-more retries
                // the same page next time.
                songsListPage = nextPage
                // Keeps the previous total when a later page omits totalItems or reports zero, so
                // a missing field cannot shrink the known count.
                songsListTotal = intOrNull(json, "totalItems")?.takeIf { it > 0 } ?: songsListTotal
                songsListHasMore = pageHasMore(songsListTotal, nextPage, ACTION_PAGE_SIZE, list.size)
            } catch (e: Exception) {
                songsListError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
            } finally {
                songsListLoadingMore = false
            }
        }
    }

    fun changeSearchTab(tab: SearchTab) {
        searchTab = tab
        val clean = searchQuery.trim()
        // A tab is fetched only while its bucket is empty, so an empty result is requested again
        // on each switch to it.
        if (clean.isNotBlank() && !hasResultsFor(tab)) {
            fetchSearchTab(clean, tab)
        }
    }

    private fun hasResultsFor(tab: SearchTab): Boolean =
        when (tab) {
            SearchTab.Artists -> searchResults.artists.isNotEmpty()
            SearchTab.Music -> searchResults.music.isNotEmpty()
            SearchTab.Playlists -> searchResults.playlists.isNotEmpty()
            SearchTab.Albums -> searchResults.albums.isNotEmpty()
        }

    internal fun SearchTab.apiType(): String =
        when (this) {
            SearchTab.Artists -> "artist"
            SearchTab.Music -> "music"
            SearchTab.Playlists -> "playlist"
            SearchTab.Albums -> "album"
        }

    /**
     * Replaces only the bucket for this tab and leaves the other tabs' results untouched.
     */
    private fun SearchResults.withBucket(
        tab: SearchTab,
        incoming: SearchResults
    ): SearchResults =
        when (tab) {
            SearchTab.Artists -> copy(artists = incoming.artists)
            SearchTab.Music -> copy(music = incoming.music)
            SearchTab.Playlists -> copy(playlists = incoming.playlists)
            SearchTab.Albums -> copy(albums = incoming.albums)
        }

    // On failure, re-prepares the base URL (ignoring its errors), waits briefly and retries once.
    internal suspend fun <T> requestWithReconnect(block: suspend () -> T): T {
        return try {
            block()
        } catch (first: Exception) {
            runCatching { api.prepareBaseUrl(prefs.apiBaseUrl) }
            delay(350)
            block()
        }
    }
}
