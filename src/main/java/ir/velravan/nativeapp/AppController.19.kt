package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.arrayOrNull
import ir.velravan.nativeapp.data.intOrNull
import ir.velravan.nativeapp.data.objects
import ir.velravan.nativeapp.data.unwrapData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppController(
    private val prefs: AppPrefs,
    private val api: MelodiApi,
    private val scope: CoroutineScope
) {
    companion object

    fun loadMoreFollowedArtists() {
        if (!isAuthenticated) return
        val state = paging("followed:artists")
        // A load already in flight or an exhausted list ends the call here, so repeated scroll
        // triggers start no extra requests.
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("followed:artists", state.copy(loading = true))
            try {
                val targetUserId = resolveUserId()
                // Pages count from zero: the first load is page 0, so the first call here asks for
                // page 1.
                val nextPage = state.page + 1
                val rootObject = withContext(Dispatchers.IO) {
                    loadFollowedRoot(targetUserId, nextPage)
                }
                val items = parseFollowedArtists(rootObject)
                val merged = followedArtists + items
                // On a duplicate id, the copy from an earlier page is kept and the later one
                // dropped.
                followedArtists = merged.distinctBy { it.id }
                // A missing or zero totalItems keeps the last known total instead of resetting it.
                val total = rootObject.intOrNull("totalItems")?.takeIf { it > 0 } ?: state.total
                setPaging("followed:artists", PagingState(page = nextPage, total = total, loading = false, hasMore = pageHasMore(total, nextPage, 100, items.size)))
            } catch (error: Exception) {
                followedArtistsError = error.message ?: "خطا در دریافت هنرمندان دنبال\u200cشده"
                // The page number is left unchanged, so the next call asks for the same page
                // again.
                setPaging("followed:artists", state.copy(loading = false))
            }
        }
    }

    fun loadFollowedArtists() {
        if (!isAuthenticated) return
        // Paging is reset first, so paging calls made after this one continue from this fresh
        // first page.
        setPaging("followed:artists", PagingState())
        scope.launch {
            followedArtistsLoading = true
            followedArtistsError = null
            try {
                val targetUserId = resolveUserId()
                val rootObject = withContext(Dispatchers.IO) {
                    loadFollowedRoot(targetUserId)
                }
                val items = parseFollowedArtists(rootObject)
                followedArtists = items
                // Without totalItems, the first page's size counts as the total.
                val total = rootObject.intOrNull("totalItems") ?: items.size
                setPaging("followed:artists", PagingState(page = 0, total = total, hasMore = pageHasMore(total, 0, 100, items.size)))
            } catch (error: Exception) {
                followedArtistsError = error.message ?: "خطا در دریافت هنرمندان دنبال\u200cشده"
            } finally {
                followedArtistsLoading = false
            }
        }
    }

    // Each entry carries either an embedded artist object or an artist id whose details are fetched.
    private suspend fun parseFollowedArtists(rootObject: JSONObject): List<ArtistItem> {
        // If neither "items" nor "data" is an array, the result is an empty list.
        val source = rootObject.arrayOrNull("items") ?: rootObject.arrayOrNull("data") ?: JSONArray()
        return source.objects().mapNotNull { entry ->
            val artistValue = entry.opt("artist")
            when (artistValue) {
                is JSONObject -> ContentRepository.parseArtist(artistValue)
                is String -> runCatching {
                    // If one detail fetch fails, only that entry is dropped and the rest of the
                    // list still loads.
                    val detailJson = withContext(Dispatchers.IO) { api.artistDetail(artistValue, prefs.authToken) }
                    ContentRepository.parseArtist(detailJson.unwrapData(), artistValue)
                }.getOrNull()
                else -> null
            }
        }
    }
}
