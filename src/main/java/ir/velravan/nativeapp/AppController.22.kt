package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Recent-search handling and the "see all" loaders for songs, playlists and artists,
// including paging and error state.
// The members below are declared elsewhere in this class and are used here:
//   var seeAllSongs: List<Song> (private set)
//   seeAllPlaylists: List<PlaylistItem> (private set)
//   seeAllArtists: List<ArtistItem> (private set)
//   seeAllLoading: Boolean (private set)
//   seeAllError: String? (private set)
//   var searchRecents: List<String> (private set)
//   fun paging(key: String): PagingState
//   private fun setPaging(key: String, state: PagingState)
//   fun push(route: Route)
//   fun loadArtistSeeAll(subType: String?, tagId: String?)
//   private fun pageHasMore(total: Int, i: Int, limit: Int, count: Int): Boolean
class AppController(private val prefs: AppPrefs) {
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and the Main dispatcher
     * keeps every state write below on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun addRecentSearch(query: String) {
        val q = query.trim()
        if (q.isBlank()) return
        // Newest first, with no duplicates and at most 10 entries. Re-adding moves a query to the
        // front: [a, b, c] plus "b" gives [b, a, c].
        searchRecents = (listOf(q) + searchRecents.filterNot { it == q }).take(10)
        // Persisted as a single newline-joined string, in list order.
        prefs.searchRecents = searchRecents.joinToString("\n")
    }

    fun removeRecentSearch(query: String) {
        searchRecents = searchRecents.filterNot { it == query }
        prefs.searchRecents = searchRecents.joinToString("\n")
    }

    fun clearRecentSearches() {
        searchRecents = emptyList()
        // Cleared to null rather than an empty string.
        prefs.searchRecents = null
    }

    fun openSongSeeAll(
        title: String,
        provided: List<Song> = emptyList(),
        tags: String? = null,
        subType: String? = null,
        sortBy: String? = null
    ) {
        push(Route.SongSeeAllRoute(title, provided, tags, subType, sortBy))
        setPaging("seeall:songs", PagingState())
        seeAllError = null
        // Any provided songs show at once while the fetch runs. A successful fetch replaces them.
        seeAllSongs = if (provided.isNotEmpty()) provided else emptyList()
        loadSongSeeAll(tags = tags, subType = subType, sortBy = sortBy)
    }

    fun loadSongSeeAll(
        tags: String? = null,
        subType: String? = null,
        sortBy: String? = null,
        search: String? = null,
        order: String = "desc"
    ) {
        // Paging is reset before the fetch, so the first page always starts from a fresh state.
        setPaging("seeall:songs", PagingState())
        scope.launch {
            seeAllLoading = true
            seeAllError = null
            try {
                val root = withContext(Dispatchers.IO) {
                    // Missing filters are sent as empty strings.
                    loadSongSeeAllRoot(search ?: "", sortBy ?: "", tags ?: "", subType ?: "", order)
                }
                val list = ContentRepository.parseSongs(root)
                seeAllSongs = list
                val total = ContentRepository.totalItems(root)
                // Pages are zero-based and assumed to hold 100 items, and the same size is used
                // when loading more.
                setPaging(
                    "seeall:songs",
                    PagingState(
                        page = 0,
                        total = total,
                        hasMore = pageHasMore(total, 0, 100, list.size)
                    )
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
                if (seeAllSongs.isEmpty()) seeAllSongs = emptyList()
            } finally {
                seeAllLoading = false
            }
        }
    }

    fun loadMoreSongSeeAll(
        tags: String? = null,
        subType: String? = null,
        sortBy: String? = null,
        search: String? = null,
        order: String = "desc"
    ) {
        val state = paging("seeall:songs")
        // Skips the call while a page is in flight or once the last page is reached.
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("seeall:songs", state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val root = withContext(Dispatchers.IO) {
                    loadMoreSongSeeAllRoot(search ?: "", sortBy ?: "", tags ?: "", subType ?: "", nextPage, order)
                }
                val list = ContentRepository.parseSongs(root)
                // Overlapping pages are merged by id, and the earlier copy is kept.
                seeAllSongs = (seeAllSongs + list).distinctBy { it.id }
                // A total of 0 is treated as missing, so the last known total is kept.
                val total = ContentRepository.totalItems(root).takeIf { it > 0 } ?: state.total
                setPaging(
                    "seeall:songs",
                    PagingState(
                        page = nextPage,
                        total = total,
                        loading = false,
                        hasMore = pageHasMore(total, nextPage, 100, list.size)
                    )
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری بیشتر"
                // The page number stays unchanged, so the next call retries the same page, and
                // songs already loaded are kept.
                setPaging("seeall:songs", state.copy(loading = false))
            }
        }
    }

    fun openPlaylistSeeAll(
        title: String,
        provided: List<PlaylistItem> = emptyList(),
        tagId: String? = null,
        musicSubType: String? = null,
        hundred: Boolean = false
    ) {
        push(Route.PlaylistSeeAllRoute(title, provided, tagId, musicSubType, hundred))
        seeAllError = null
        // A provided list skips the network entirely, and playlists have no paging.
        if (provided.isNotEmpty()) {
            seeAllPlaylists = provided
            seeAllLoading = false
            return
        }
        seeAllPlaylists = emptyList()
        scope.launch {
            seeAllLoading = true
            try {
                val root = withContext(Dispatchers.IO) {
                    openPlaylistSeeAllRoot(tagId, musicSubType, hundred)
                }
                seeAllPlaylists = ContentRepository.parsePlaylists(root)
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری پلی\u200cلیست\u200cها"
                // Unlike songs, a failed playlist load leaves the list empty.
                seeAllPlaylists = emptyList()
            } finally {
                seeAllLoading = false
            }
        }
    }

    fun openArtistSeeAll(
        title: String,
        provided: List<ArtistItem> = emptyList(),
        subType: String? = null,
        tagId: String? = null
    ) {
        push(Route.ArtistSeeAllRoute(title, provided, subType, tagId))
        setPaging("seeall:artists", PagingState())
        seeAllError = null
        // Provided artists show until the artist loader replaces them.
        seeAllArtists = provided
        loadArtistSeeAll(subType = subType, tagId = tagId)
    }

}
