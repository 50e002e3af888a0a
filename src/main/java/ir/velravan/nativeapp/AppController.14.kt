package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(private val scope: CoroutineScope) {

    fun loadMorePlaylistSongs(id: String) {
        val detail = playlistDetail ?: return
        // Playlists with children do not page songs here.
        if (detail.hasChild) return
        val key = "playlist:detail:$id"
        val state = paging(key)
        // Both guards run before the coroutine starts, so a call made while a page is loading, or
        // after the last page, does nothing.
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging(key, state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val response = withContext(Dispatchers.IO) { playlistSongsPage(id, nextPage) }
                val songs = ContentRepository.parseSongs(response)
                // distinctBy keeps the first occurrence, so songs already shown win over repeats
                // in the new page.
                val merged = (detail.songs + songs).distinctBy { it.id }
                // If playlistDetail was cleared during the request, it stays null instead of being
                // rebuilt from the captured detail.
                playlistDetail = playlistDetail?.copy(songs = merged)
                // A missing or zero total keeps the previous total.
                val total = ContentRepository.totalItems(response).takeIf { it > 0 } ?: state.total
                setPaging(key, PagingState(nextPage, total, loading = false, hasMore = pageHasMore(total, nextPage, 100, songs.size)))
            } catch (error: Exception) {
                playlistDetailError = error.message ?: "خطا در بارگذاری آهنگ‌ها"
                // The page number is not advanced, so the next call retries the same page.
                setPaging(key, state.copy(loading = false))
            }
        }
    }

    fun loadPlaylistChildren(parentId: String) {
        val key = "playlist:children:$parentId"
        // Resets this parent's paging before the first page, so a later loadMorePlaylistChildren
        // continues from this fetch.
        setPaging(key, PagingState())
        scope.launch {
            playlistChildrenLoading = true
            try {
                val response = withContext(Dispatchers.IO) { playlistChildrenPage(parentId) }
                val children = ContentRepository.parsePlaylists(response)
                playlistChildren = children
                // Without totalItems, the count received is taken as the total.
                val total = response.intOrNull("totalItems") ?: children.size
                setPaging(key, PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, 100, children.size)))
            } catch (error: Exception) {
                playlistDetailError = error.message
            } finally {
                playlistChildrenLoading = false
            }
        }
    }

    fun loadMorePlaylistChildren(parentId: String) {
        val key = "playlist:children:$parentId"
        val state = paging(key)
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging(key, state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val response = withContext(Dispatchers.IO) { playlistChildrenPageNumber(parentId, nextPage) }
                val children = ContentRepository.parsePlaylists(response)
                playlistChildren = (playlistChildren + children).distinctBy { it.id }
                val total = response.intOrNull("totalItems")?.takeIf { it > 0 } ?: state.total
                setPaging(key, PagingState(nextPage, total, loading = false, hasMore = pageHasMore(total, nextPage, 100, children.size)))
            } catch (error: Exception) {
                playlistDetailError = error.message
                setPaging(key, state.copy(loading = false))
            }
        }
    }

    fun loadMyPlaylists() {
        if (!isAuthenticated) return
        setPaging("my:playlists", PagingState())
        scope.launch {
            myPlaylistsLoading = true
            myPlaylistsError = null
            try {
                if (profile == null) loadProfile()
                // Without a cached user id, fetch the profile to learn it
                val userId = profile?.id.orEmpty().ifBlank {
                    ContentRepository.parseProfile(withContext(Dispatchers.IO) { fetchMyProfile() }).id
                }
                // check throws IllegalStateException; the catch below turns its message into
                // myPlaylistsError.
                check(userId.isNotBlank()) { "برای مشاهده پلی‌لیست‌های من ابتدا وارد حساب کاربری شوید." }
                val response = withContext(Dispatchers.IO) { myPlaylistsPage(userId) }
                val playlists = ContentRepository.parsePlaylists(response)
                myPlaylists = playlists
                val total = response.intOrNull("totalItems") ?: playlists.size
                setPaging("my:playlists", PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, 100, playlists.size)))
            } catch (error: Exception) {
                myPlaylistsError = error.message ?: "خطا در دریافت پلی‌لیست‌ها"
            } finally {
                myPlaylistsLoading = false
            }
        }
    }

}
