package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.arrayOrNull
import ir.velravan.nativeapp.data.intOrNull
import ir.velravan.nativeapp.data.objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AppController(
    private val repo: ContentRepository,
    private val authStore: AuthStore,
) {
    /**
     * SupervisorJob keeps one failed load from cancelling the scope, and the Main dispatcher keeps
     * all state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun loadArtistSeeAll(subType: String?, tagId: String?) {
        // Old page counts from an earlier filter are dropped before page 0 loads.
        setPaging("seeall:artists", PagingState())
        scope.launch {
            seeAllLoading = true
            seeAllError = null
            try {
                val root = withContext(Dispatchers.IO) {
                    repo.artists(subType, tagId, 0, 100)
                }
                // Responses carry the list under "items" or, in older formats, "data".
                val items = (root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray())
                    .objects()
                    .mapNotNull { ContentRepository.parseArtist(it) }
                seeAllArtists = items
                // If totalItems is absent, the loaded count becomes the total, for example 40
                // items gives a total of 40.
                val total = root.intOrNull("totalItems") ?: items.size
                setPaging(
                    "seeall:artists",
                    PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, 100, items.size)),
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری هنرمندان"
            } finally {
                seeAllLoading = false
            }
        }
    }

    /**
     * Filters are not remembered from loadArtistSeeAll, so callers pass the same subType and tagId
     * again.
     */
    fun loadMoreArtistSeeAll(subType: String? = null, tagId: String? = null) {
        val state = paging("seeall:artists")
        // The state is read once, so a load already running or a list with no more pages skips the
        // request.
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("seeall:artists", state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val root = withContext(Dispatchers.IO) {
                    repo.artists(subType, tagId, nextPage, 100)
                }
                val items = (root.arrayOrNull("items") ?: root.arrayOrNull("data") ?: JSONArray())
                    .objects()
                    .mapNotNull { ContentRepository.parseArtist(it) }
                // Pages may overlap; keep the first occurrence of each artist.
                seeAllArtists = (seeAllArtists + items).distinctBy { it.id }
                // If totalItems is absent, the earlier total is kept.
                val total = root.intOrNull("totalItems") ?: state.total
                setPaging(
                    "seeall:artists",
                    PagingState(nextPage, total, false, pageHasMore(total, nextPage, 100, items.size)),
                )
            } catch (e: Exception) {
                seeAllError = e.message ?: "خطا در بارگذاری هنرمندان"
                // This restores the state captured before the request, so the page stays unchanged
                // and a retry fetches the same page again.
                setPaging("seeall:artists", state.copy(loading = false))
            }
        }
    }

    fun openArtistByName(name: String) {
        val clean = name.trim()
        // The generic placeholder label "هنرمند" does not name a real artist.
        if (clean.isBlank() || clean == "هنرمند") return
        scope.launch {
            try {
                val root = withContext(Dispatchers.IO) {
                    repo.searchArtists(clean)
                }
                // Only the first matching search result is opened.
                val artist = (root.arrayOrNull("artists") ?: root.arrayOrNull("artist") ?: JSONArray())
                    .objects()
                    .mapNotNull { ContentRepository.parseArtist(it) }
                    .firstOrNull()
                if (artist != null) {
                    openArtistDetail(artist.id, artist.name, artist.coverUrl)
                } else {
                    showToast("اطلاعات این هنرمند پیدا نشد.")
                }
            } catch (e: Exception) {
                showToast("خطا در باز کردن پروفایل هنرمند.")
            }
        }
    }

    fun openArtistDetail(id: String, name: String? = null, cover: String? = null) {
        push(Route.ArtistDetailRoute(id, name, cover))
        loadArtistDetail(id, name, cover)
    }
}
