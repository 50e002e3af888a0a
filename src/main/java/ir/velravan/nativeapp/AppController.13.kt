package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PlaylistDetail
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.intOrNull
import ir.velravan.nativeapp.data.unwrapData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController {
    /**
     * SupervisorJob keeps one failed load from cancelling the others; Main runs the setters on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Monotonic token so only the latest playlist reload applies. */
    private var playlistReloadSeq = 0

    /**
     * Load a playlist. A playlist with children is shown as its child list; a leaf
     * playlist is shown with its songs.
     */
    fun loadPlaylistDetail(id: String) {
        // Paging and sort go back to their defaults before loading, so a later sort reload
        // compares against them.
        setPaging("playlist:detail:$id", PagingState())
        setPaging("playlist:children:$id", PagingState())
        setPlaylistSongsSortBy("velravan")
        setPlaylistSongsSortOrder("desc")
        // Bumping the token here makes any in-flight sort reload stale, so its songs, error and
        // loading reset are dropped when it finishes.
        playlistReloadSeq++
        scope.launch {
            setPlaylistDetailLoading(true); setPlaylistDetailError(null)
            // Clear the previous playlist so its content isn't shown while the new one loads.
            setPlaylistDetail(null); setPlaylistChildren(emptyList())
            try {
                val raw = withContext(Dispatchers.IO) { ApiClient.loadPlaylistRaw(id) }
                val meta = ContentRepository.parsePlaylist(unwrapData(raw), id)
                // Missing metadata counts as no children, which sends it to the probe below.
                var hasChild = meta?.hasChild == true
                // The metadata doesn't flag children: probe for them anyway.
                if (!hasChild) {
                    val probe = withContext(Dispatchers.IO) { ApiClient.probePlaylistChildren(id) }
                    hasChild = ContentRepository.parsePlaylists(probe).isNotEmpty()
                }
                val childRows: List<PlaylistItem>
                if (hasChild) {
                    val childRaw =
                        withContext(Dispatchers.IO) { ApiClient.loadChildrenRoot(id) }
                    childRows = ContentRepository.parsePlaylists(childRaw)
                    // Prefer the backend's totalItems over the returned row count.
                    val t = intOrNull(childRaw, "totalItems") ?: childRows.size
                    setPaging(
                        "playlist:children:$id",
                        PagingState(offset = 0, total = t,
                            hasMore = pageHasMore(t, 0, 100, childRows.size)),
                    )
                } else {
                    childRows = emptyList()
                }
                // Playlist with children → render its children inline.
                if (hasChild || childRows.isNotEmpty()) {
                    setPlaylistChildren(childRows)
                    setPlaylistDetail(
                        PlaylistDetail(
                            id = meta?.id ?: id, title = meta?.title ?: "پلی\u200cلیست",
                            coverUrl = meta?.coverUrl, description = meta?.description, hasChild = true,
                            isFollowing = meta?.isFollowing ?: false, totalItems = childRows.size,
                        ),
                    )
                    // Skips the song load; finally still clears the loading flag.
                    return@launch
                }
                // Leaf playlist → load its songs.
                val page = withContext(Dispatchers.IO) { ApiClient.loadPlaylistPage(id) }
                val songs = ContentRepository.parseSongs(page)
                val totalItems = ContentRepository.totalItems(page)
                setPlaylistDetail(
                    ContentRepository.parsePlaylistDetail(raw, songs, id)?.copy(totalItems = totalItems),
                )
                setPaging(
                    "playlist:detail:$id",
                    PagingState(offset = 0, total = totalItems,
                        hasMore = pageHasMore(totalItems, 0, 100, songs.size)),
                )
            } catch (e: Exception) {
                setPlaylistDetailError(e.message ?: "خطا در بارگذاری پلی\u200cلیست")
            } finally {
                setPlaylistDetailLoading(false)
            }
        }
    }

    /** Re-fetch the open playlist's songs in the given sort order (sortBy/order). */
    fun reloadPlaylistSongs(id: String, sortBy: String, order: String) {
        val current = playlistDetail ?: return
        if (current.hasChild) return // playlists with children are not re-sorted here
        // An unchanged sort sends no request and leaves the token as it is.
        if (playlistSongsSortBy == sortBy && playlistSongsSortOrder == order) return
        setPlaylistSongsSortBy(sortBy)
        setPlaylistSongsSortOrder(order)
        val seq = ++playlistReloadSeq
        val key = "playlist:detail:$id"
        scope.launch {
            setPlaylistDetailLoading(true); setPlaylistDetailError(null)
            try {
                val page = withContext(Dispatchers.IO) { ApiClient.loadPlaylistSongsRoot(id, sortBy, order) }
                // Checked after the network call: an older sort request that returns late must not
                // overwrite the list from a newer one.
                if (seq != playlistReloadSeq) return@launch // superseded by a newer reload
                val songs = ContentRepository.parseSongs(page)
                val totalItems = ContentRepository.totalItems(page)
                // If the detail was cleared meanwhile, it stays null.
                setPlaylistDetail(playlistDetail?.copy(songs = songs, totalItems = totalItems))
                setPaging(
                    key,
                    PagingState(offset = 0, total = totalItems,
                        hasMore = pageHasMore(totalItems, 0, 100, songs.size)),
                )
            } catch (e: Exception) {
                if (seq == playlistReloadSeq) setPlaylistDetailError(e.message ?: "خطا در مرتب\u200cسازی آهنگ\u200cها")
            } finally {
                // Only the latest reload clears the loading flag, so an older request finishing
                // first can't hide the spinner of a newer one.
                if (seq == playlistReloadSeq) setPlaylistDetailLoading(false)
            }
        }
    }

}
