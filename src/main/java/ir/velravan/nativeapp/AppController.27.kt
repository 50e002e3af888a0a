package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController {
    fun loadArtistAlbums(id: String) {
        val key = "artist:albums"
        // Paging is reset before the coroutine starts, so a load-more issued right away sees the
        // fresh state.
        setPaging(key, PagingState())
        scope.launch {
            setArtistAllAlbumsLoading(true)
            setArtistAllAlbumsError(null)
            // Albums from any earlier artist are cleared first, so they never show under the new
            // one.
            setArtistAllAlbums(emptyList())
            try {
                val json = withContext(Dispatchers.IO) { ContentRepository.loadArtistAlbumsRoot(id) }
                val list = ContentRepository.parsePlaylists(json)
                setArtistAllAlbums(list)
                // A missing total falls back to the size of the first page.
                val total = json.intOrNull("totalItems") ?: list.size
                setArtistAlbumsTotal(total)
                val totalDisplay = getArtistAlbumsTotal()
                val hasMore = pageHasMore(getArtistAlbumsTotal(), 0, 100, list.size)
                setPaging(key, PagingState(0, totalDisplay, hasMore = hasMore))
            } catch (e: Exception) {
                setArtistAllAlbumsError(e.message ?: "خطا در بارگذاری آلبوم‌ها")
            } finally {
                setArtistAllAlbumsLoading(false)
            }
        }
    }

    fun loadMoreArtistAlbums(id: String) {
        val key = "artist:albums"
        val prev = paging(key)
        // The paging state doubles as the in-flight guard, so a second call is ignored while one
        // is loading or after the last page.
        if (prev.loading || !prev.hasMore) return
        scope.launch {
            setPaging(key, prev.copy(loading = true))
            try {
                val nextPage = prev.page + 1
                val json = withContext(Dispatchers.IO) { ContentRepository.loadMoreArtistAlbumsRoot(id, nextPage) }
                val list = ContentRepository.parsePlaylists(json)
                // Pages can overlap, so albums with an id already shown are dropped and the first
                // copy keeps its place.
                val merged = (getArtistAllAlbums() + list).distinctBy { it.id }
                setArtistAllAlbums(merged)
                // A missing or non-positive total keeps the previously known one
                setArtistAlbumsTotal(json.intOrNull("totalItems")?.takeIf { it > 0 } ?: prev.total)
                val totalDisplay = getArtistAlbumsTotal()
                val hasMore = pageHasMore(getArtistAlbumsTotal(), nextPage, 100, list.size)
                setPaging(key, PagingState(nextPage, totalDisplay, false, hasMore))
            } catch (e: Exception) {
                setArtistAllAlbumsError(e.message ?: "خطا در بارگذاری آلبوم‌ها")
                // On failure the earlier page number and hasMore are restored, so the same page
                // can be retried.
                setPaging(key, prev.copy(loading = false))
            }
        }
    }

    fun openAlbumDetail(id: String, title: String? = null, cover: String? = null) {
        push(Route.AlbumDetailRoute(id, title, cover))
        loadAlbumDetail(id, title, cover)
    }

    fun loadAlbumDetail(id: String, title: String? = null, cover: String? = null) {
        scope.launch {
            setAlbumDetailLoading(true)
            setAlbumDetailError(null)
            setAlbumDetail(null)
            setAlbumSongs(emptyList())
            try {
                val json = withContext(Dispatchers.IO) { ContentRepository.loadAlbumDetailRaw(id) }
                setAlbumDetail(ContentRepository.parseAlbumDetail(json, id, title, cover))

                // Songs are fetched only after the detail parses; if songs fail, the detail stays
                // shown alongside the error.
                val songsJson = withContext(Dispatchers.IO) { ContentRepository.loadAlbumSongsRoot(id) }
                setAlbumSongs(ContentRepository.parseSongs(songsJson))
            } catch (e: Exception) {
                setAlbumDetailError(e.message ?: "خطا در بارگذاری آلبوم")
            } finally {
                setAlbumDetailLoading(false)
            }
        }
    }
    fun openAlbumList(title: String, tagId: String? = null) {
        push(Route.AlbumListRoute(title, tagId))
        loadAlbumList(title, tagId)
    }

    /**
     * A null and an empty tagId share the key "album:list:".
     */
    private fun albumListKey(tagId: String?): String = "album:list:${tagId.orEmpty()}"

    fun loadAlbumList(title: String, tagId: String? = null) {
        val key = albumListKey(tagId)
        setPaging(key, PagingState())
        scope.launch {
            setAlbumListLoading(true)
            setAlbumListError(null)
            setAlbumList(emptyList())
            try {
                val json = withContext(Dispatchers.IO) { ContentRepository.loadAlbumListRoot(tagId) }
                val list = ContentRepository.parsePlaylists(json)
                setAlbumList(list)
                val total = json.intOrNull("totalItems") ?: list.size
                setPaging(key, PagingState(0, total, hasMore = pageHasMore(total, 0, 100, list.size)))
            } catch (e: Exception) {
                setAlbumListError(e.message ?: "خطا در بارگذاری آلبوم‌ها")
            } finally {
                setAlbumListLoading(false)
            }
        }
    }
}
