package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    private val container: VelraVanContainer,
    private val scope: CoroutineScope,
) {

    fun unfollowFollowedArtist(artist: ArtistItem) {
        if (!isAuthenticated) {
            requestLogin(
                title = "برای دنبال کردن هنرمند وارد شوید",
                description = "با ورود می\u200cتوانید هنرمندان مورد علاقه\u200cتان را دنبال کنید.",
            )
            return
        }
        scope.launch {
            try {
                val ok = withContext(Dispatchers.IO) { unfollowArtistOnServer(artist) }
                // Sends a false result into the catch, so it shows the same failure toast as an
                // exception, and local state changes only after the server confirms.
                if (!ok) throw IllegalStateException()
                followedArtists = followedArtists.filterNot { it.id == artist.id }
                if (artistDetail?.id == artist.id) {
                    // The count drops by one but never below zero; a null count stays null.
                    artistDetail = artistDetail?.copy(
                        followersCount = artistDetail?.followersCount?.let { (it - 1).coerceAtLeast(0) },
                        isFollowing = false,
                    )
                }
                showToast("دیگر دنبال نمی\u200cکنید.")
            } catch (e: Exception) {
                showToast("عملیات ناموفق بود.")
            }
        }
    }

    fun openArtistSongs(
        id: String,
        name: String,
    ) {
        push(Route.ArtistSongsRoute(id, name))
        if (artistSongsFor != id) loadArtistSongs(id)
    }

    fun loadArtistSongs(
        id: String,
        sortBy: String = "createdAt",
        order: String = "desc",
        search: String? = null,
    ) {
        // Reset first so paging state from a previous artist is not reused.
        setPaging("artist:songs", PagingState())
        scope.launch {
            artistDetailLoading = true
            try {
                val result =
                    withContext(Dispatchers.IO) {
                        container.songRepository.loadArtistSongsRoot(
                            artistId = id,
                            sortBy = sortBy,
                            order = order,
                            searchQuery = search,
                        )
                    }
                val songs = ContentRepository.parseSongs(result)
                artistSongs = songs
                // Set only on success, so openArtistSongs reloads after a failed load.
                artistSongsFor = id
                // If totalItems is missing, the first page's size becomes the total.
                artistSongsTotal = intOrNull(result, "totalItems") ?: songs.size
                setPaging(
                    "artist:songs",
                    PagingState(
                        page = 0,
                        total = artistSongsTotal,
                        hasMore = pageHasMore(artistSongsTotal, 0, 100, songs.size),
                    ),
                )
            } catch (e: Exception) {
                artistDetailError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
            } finally {
                artistDetailLoading = false
            }
        }
    }

    fun loadMoreArtistSongs(
        id: String,
        sortBy: String = "createdAt",
        order: String = "desc",
        search: String? = null,
    ) {
        if (artistSongsFor != id) return
        val current = paging("artist:songs")
        // The check happens before launch, so a second call made before the coroutine sets loading
        // = true can still start a duplicate request.
        if (current.loading || !current.hasMore) return
        scope.launch {
            setPaging("artist:songs", current.copy(loading = true))
            try {
                val nextPage = current.page + 1
                val result =
                    withContext(Dispatchers.IO) {
                        container.songRepository.loadMoreArtistSongsRoot(
                            artistId = id,
                            sortBy = sortBy,
                            order = order,
                            searchQuery = search,
                            page = nextPage,
                        )
                    }
                val songs = ContentRepository.parseSongs(result)
                // Merging can repeat songs if the server's pages shift between requests;
                // distinctBy keeps the first copy of each id.
                artistSongs = (artistSongs + songs).distinctBy { it.id }
                // A missing or zero totalItems on a later page keeps the earlier total instead of
                // wiping it.
                artistSongsTotal = intOrNull(result, "totalItems")?.takeIf { it > 0 } ?: current.total
                setPaging(
                    "artist:songs",
                    PagingState(
                        page = nextPage,
                        total = artistSongsTotal,
                        loading = false,
                        hasMore = pageHasMore(artistSongsTotal, nextPage, 100, songs.size),
                    ),
                )
            } catch (e: Exception) {
                artistDetailError = e.message ?: "خطا در بارگذاری آهنگ\u200cها"
                // Restores the captured state, so the page number does not advance and the same
                // page is retried next time.
                setPaging("artist:songs", current.copy(loading = false))
            }
        }
    }

    fun openArtistAlbums(
        id: String,
        name: String,
    ) {
        push(Route.ArtistAlbumsRoute(id, name))
        loadArtistAlbums(id)
    }
}
