package ir.velravan.nativeapp

import android.content.Context
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppController(val context: Context, val scope: CoroutineScope) {
    companion object {
        private const val PAGE_SIZE = 100
    }

    fun loadMoreMyPlaylists() {
        if (!isAuthenticated()) return
        val state = paging("my:playlists")
        // Only one page request runs at a time, and none runs after the last page; the loading
        // flag set below is what blocks repeat calls.
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("my:playlists", state.copy(loading = true))
            try {
                val userId = resolveUserId()
                val nextPage = state.page + 1
                val resp = withContext(Dispatchers.IO) {
                    VelraVanClient.loadMyPlaylistsRoot(context, userId, nextPage, PAGE_SIZE)
                }
                val pageItems = ContentRepository.parsePlaylists(resp)
                // Pages are appended to the current list, and an id already present keeps its
                // first entry, so overlapping pages add no duplicates.
                setMyPlaylists((myPlaylists + pageItems).distinctBy { it.id })
                val total = resp.intOrNull("totalItems") ?: 0
                // A missing or zero totalItems keeps the earlier total rather than resetting it to
                // zero.
                val effectiveTotal = if (total > 0) total else state.total
                setPaging(
                    "my:playlists",
                    PagingState(
                        page = nextPage,
                        total = effectiveTotal,
                        loading = false,
                        hasMore = pageHasMore(effectiveTotal, nextPage, PAGE_SIZE, pageItems.size),
                    )
                )
            } catch (error: Exception) {
                setMyPlaylistsError(error.message ?: "خطا در دریافت پلی‌لیست‌ها")
                // The page number is left unchanged on failure, so the next call retries the same
                // page.
                setPaging("my:playlists", state.copy(loading = false))
            }
        }
    }

    fun loadFollowedPlaylists() {
        if (!isAuthenticated()) return
        // Paging is reset so the load-more calls continue from page 0.
        setPaging("followed:playlists", PagingState())
        scope.launch {
            setFollowedPlaylistsLoading(true)
            setFollowedPlaylistsError(null)
            try {
                val userId = resolveUserId()
                val resp = withContext(Dispatchers.IO) {
                    VelraVanClient.loadFollowedPlaylistsRoot(context, userId, PAGE_SIZE)
                }
                val parsed = parseFollowedPlaylists(resp)
                setFollowedPlaylists(parsed)
                // Without totalItems, the count just received stands in as the total.
                val total = resp.intOrNull("totalItems") ?: parsed.size
                setPaging(
                    "followed:playlists",
                    PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, PAGE_SIZE, parsed.size))
                )
            } catch (error: Exception) {
                setFollowedPlaylistsError(error.message ?: "خطا در دریافت پلی‌لیست‌های دنبال‌شده")
            } finally {
                // Runs on success and failure alike, so loading never stays set.
                setFollowedPlaylistsLoading(false)
            }
        }
    }

    fun loadMoreFollowedPlaylists() {
        if (!isAuthenticated()) return
        val state = paging("followed:playlists")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("followed:playlists", state.copy(loading = true))
            try {
                val userId = resolveUserId()
                val nextPage = state.page + 1
                val resp = withContext(Dispatchers.IO) {
                    VelraVanClient.loadMoreFollowedRoot(context, userId, nextPage, PAGE_SIZE)
                }
                val pageItems = parseFollowedPlaylists(resp)
                setFollowedPlaylists((followedPlaylists + pageItems).distinctBy { it.id })
                val total = resp.intOrNull("totalItems") ?: 0
                val effectiveTotal = if (total > 0) total else state.total
                setPaging(
                    "followed:playlists",
                    PagingState(
                        page = nextPage,
                        total = effectiveTotal,
                        loading = false,
                        hasMore = pageHasMore(effectiveTotal, nextPage, PAGE_SIZE, pageItems.size),
                    )
                )
            } catch (error: Exception) {
                setFollowedPlaylistsError(error.message ?: "خطا در دریافت پلی‌لیست‌های دنبال‌شده")
                // The page is kept, as above, so a retry requests the failed page again.
                setPaging("followed:playlists", state.copy(loading = false))
            }
        }
    }
}
