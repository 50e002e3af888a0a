package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(private val scope: CoroutineScope) {
    private var playlistSearchTotal = 0
    private var playlistSearchPage = 0
    private var playlistSearchQuery = ""

    fun loadMorePlaylistSearch() {
        val query = playlistSearchQuery
        if (query.isBlank() || playlistSearchLoadingMore || !playlistSearchHasMore) return
        scope.launch {
            playlistSearchLoadingMore = true
            try {
                val nextPage = playlistSearchPage + 1
                val json = withContext(Dispatchers.IO) { fetchPlaylistSearchPage(query, nextPage) }
                if (playlistSearchQuery != query) return@launch // search replaced while loading
                val fetched = ContentRepository.parsePlaylists(json)
                // distinctBy keeps the first occurrence, so an item repeated on a later page keeps
                // its earlier position and is not shown twice.
                playlistSearchResults = (playlistSearchResults + fetched).distinctBy { it.id }
                playlistSearchPage = nextPage
                // A missing or zero total keeps the last known total instead of wiping it.
                json.intOrNull("totalItems")?.takeIf { it > 0 }?.let { playlistSearchTotal = it }
                playlistSearchHasMore = pageHasMore(
                    playlistSearchTotal, nextPage, 100, fetched.size,
                )
            } catch (_: Exception) {
                // keep existing results
            } finally {
                // This runs on every exit, including the early return when the query changed, so a
                // later load is never blocked by a stale flag.
                playlistSearchLoadingMore = false
            }
        }
    }

    // ---- Playlist list paging ----

    private fun playlistListKey(kind: PlaylistListKind, tagId: String?) =
        "playlist:list:${kind.name}:${tagId ?: ""}"

    /** Start a paged playlist listing: one fetch seeds the first page;
     *  the count drives "has more". */
    fun loadPlaylistList(kind: PlaylistListKind, tagId: String? = null) {
        // Resetting the state for this key drops any paging left from an earlier listing with the
        // same kind and tag.
        setPaging(playlistListKey(kind, tagId), PagingState())
        scope.launch {
            playlistListLoading = true
            playlistListError = null
            // Clearing first keeps the previous listing from showing while the new one loads.
            playlistListItem = emptyList()
            try {
                val json = withContext(Dispatchers.IO) {
                    fetchPlaylistList(tagId, kind)
                }
                val fetched = ContentRepository.parsePlaylists(json)
                playlistListItem = fetched
                // An absent `totalItems` falls back to the fetched count.
                val total = json.intOrNull("totalItems") ?: fetched.size
                setPaging(
                    playlistListKey(kind, tagId),
                    PagingState(
                        page = 0,
                        total = total,
                        hasMore = pageHasMore(total, 0, 100, fetched.size),
                    ),
                )
            } catch (e: Exception) {
                playlistListError = e.message ?: "خطا در بارگذاری پلی\u200cلیست\u200cها"
            } finally {
                playlistListLoading = false
            }
        }
    }

    /** Load the next playlist page and append it to the displayed items. */
    fun loadMorePlaylistList(kind: PlaylistListKind, tagId: String? = null) {
        val key = playlistListKey(kind, tagId)
        val st = paging(key)
        if (st.loading || !st.hasMore) return
        scope.launch {
            setPaging(key, st.copy(loading = true))
            try {
                // Page 0 is the seed fetch, so the first call here asks for page 1.
                val nextPage = st.page + 1
                val json = withContext(Dispatchers.IO) {
                    fetchPlaylistListPage(tagId, kind, nextPage)
                }
                val fetched = ContentRepository.parsePlaylists(json)
                playlistListItem = (playlistListItem + fetched).distinctBy { it.id }
                // Unlike the first page, a missing or zero total falls back to the stored total,
                // not the fetched count.
                val total = json.intOrNull("totalItems")?.takeIf { it > 0 } ?: st.total
                setPaging(
                    key,
                    PagingState(
                        page = nextPage,
                        total = total,
                        loading = false,
                        hasMore = pageHasMore(total, nextPage, 100, fetched.size),
                    ),
                )
            } catch (e: Exception) {
                playlistListError = e.message ?: "خطا در بارگذاری پلی\u200cلیست\u200cها"
                // Restoring the captured state keeps the old page number, so the next call retries
                // the same page.
                setPaging(key, st.copy(loading = false))
            }
        }
    }

}
