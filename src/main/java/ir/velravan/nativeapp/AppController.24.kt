package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(val scope: CoroutineScope) {

    companion object

fun loadArtistDetail(id: String, name: String?, cover: String?) {
        scope.launch {
            setArtistDetailLoading(true)
            setArtistDetailError(null)
            // Clear the previous artist's data first so nothing stale shows while this one loads.
            setArtistDetail(null); setArtistSongs(emptyList()); setArtistAlbums(emptyList())
            setArtistSongsFor(id); setArtistAlbumsFor(id)
            try {
                val detail = ContentRepository.parseArtistDetail(withContext(Dispatchers.IO) { rawArtistDetail(id) }, id, name, cover)
                setArtistDetail(detail)
                // A songs failure becomes an empty list, so only a failure loading the detail
                // reaches the catch below.
                setArtistSongs(runCatching {
                    val songsJson = withContext(Dispatchers.IO) { songsRoot(id) }
                    val list = ContentRepository.parseSongs(songsJson)
                    // Without totalItems, the size of the first page stands in as the total: 100
                    // loaded songs give a total of 100.
                    artistSongsTotal = intOrNull(songsJson, "totalItems") ?: list.size
                    setPaging("artist:songs", PagingState(
                        page = 0, total = artistSongsTotal,
                        hasMore = pageHasMore(artistSongsTotal, 0, 100, list.size)))
                    list
                }.getOrNull().orEmpty())
                setArtistAlbums(runCatching {
                    ContentRepository.parsePlaylists(withContext(Dispatchers.IO) { albumsRoot(id) })
                }.getOrNull().orEmpty())
                // The follow state is only resolved for signed-in users.
                if (isAuthenticated) {
                    val following = resolveArtistFollowing(id, detail.isFollowing)
                    setArtistDetail(detail.copy(isFollowing = following))
                }
            } catch (e: Exception) {
                setArtistDetailError(e.message ?: "خطا در بارگذاری هنرمند")
            } finally {
                // Runs on success and on failure, so the loading flag never stays set.
                setArtistDetailLoading(false)
            }
        }
    }

}
