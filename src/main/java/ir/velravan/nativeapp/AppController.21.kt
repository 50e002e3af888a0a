package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.SearchResults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController {
    private var searchRequestId = 0
    private var searchTabRequestId = 0

    fun changeSearchQuery(query: String) {
        searchQuery = query
        if (query.isBlank()) {
            // Bumping both counters makes any in-flight search or tab fetch stale, so it cannot
            // refill the cleared results.
            searchRequestId += 1
            searchTabRequestId += 1
            searchResults = SearchResults()
            searchError = null
            searchLoading = false
        }
    }

    fun performSearch(query: String = searchQuery) {
        val clean = query.trim()
        if (clean.isBlank()) {
            searchRequestId += 1
            searchTabRequestId += 1
            searchResults = SearchResults()
            searchError = null
            searchLoading = false
            return
        }
        val requestId = ++searchRequestId
        // The tab is captured before launching, so switching tabs mid-flight still files the
        // primary results under the tab that was asked for.
        val requestedTab = searchTab
        scope.launch {
            searchLoading = true
            searchError = null
            // Clear the previous results while the new search is in flight.
            searchResults = SearchResults()
            try {
                try {
                    val primaryJson = withContext(Dispatchers.IO) { searchPrimaryRoot(this@AppController, clean, requestedTab) }
                    // A newer performSearch or a blank query bumps searchRequestId, so a response
                    // that arrives after that is dropped instead of overwriting newer results.
                    if (requestId != searchRequestId) return@launch
                    searchResults = searchResults.withBucket(
                        requestedTab,
                        ContentRepository.parseSearchResults(primaryJson),
                    )
                    // The requested tab is settled; stop the spinner before
                    // fetching the remaining buckets in the background.
                    searchLoading = false
                } catch (error: Exception) {
                    if (requestId != searchRequestId) return@launch
                    // If the tab-specific query fails, one fallback query fills every bucket at
                    // once. If that also throws, the outer catch shows the error.
                    val fallbackJson = withContext(Dispatchers.IO) { searchFallbackRoot(this@AppController, clean) }
                    if (requestId != searchRequestId) return@launch
                    searchResults = ContentRepository.parseSearchResults(fallbackJson)
                    searchError = null
                    return@launch
                }

                try {
                    val allJson = withContext(Dispatchers.IO) { searchAllRoot(this@AppController, clean) }
                    if (requestId == searchRequestId) {
                        val all = ContentRepository.parseSearchResults(allJson)
                        // A bucket from the combined query replaces the current one only when it
                        // is non-empty, so an empty bucket never wipes the tab already filled
                        // above.
                        searchResults = SearchResults(
                            music = all.music.ifEmpty { searchResults.music },
                            artists = all.artists.ifEmpty { searchResults.artists },
                            playlists = all.playlists.ifEmpty { searchResults.playlists },
                            albums = all.albums.ifEmpty { searchResults.albums },
                        )
                    }
                } catch (error: Exception) {
                    // A failed background fetch keeps the results already shown.
                }
            } catch (error: Exception) {
                if (requestId == searchRequestId) {
                    searchError = error.message ?: "خطا در انجام جستجو"
                    searchResults = SearchResults()
                }
            } finally {
                // Only the current request clears the spinner. A superseded one leaves it to the
                // newer request.
                if (requestId == searchRequestId) searchLoading = false
            }
        }
    }

    private fun fetchSearchTab(clean: String, tab: SearchTab) {
        val requestId = ++searchTabRequestId
        scope.launch {
            searchLoading = true
            searchError = null
            try {
                val json = withContext(Dispatchers.IO) { searchTabRoot(this@AppController, clean, tab) }
                // The query text is compared too, because changeSearchQuery with non-blank text
                // does not bump searchTabRequestId.
                if (requestId != searchTabRequestId || searchQuery.trim() != clean) return@launch
                searchResults = searchResults.withBucket(tab, ContentRepository.parseSearchResults(json))
            } catch (error: Exception) {
                if (requestId == searchTabRequestId) searchError = error.message ?: "خطا در انجام جستجو"
            } finally {
                if (requestId == searchTabRequestId) searchLoading = false
            }
        }
    }

    fun loadSearchFeatured() {
        // A failed load leaves the list empty, so a later call retries.
        if (searchFeaturedLoading || searchFeatured.isNotEmpty()) return
        scope.launch {
            searchFeaturedLoading = true
            try {
                val json = withContext(Dispatchers.IO) { searchFeaturedRoot(this@AppController) }
                searchFeatured = ContentRepository.parsePlaylists(json)
            } catch (error: Exception) {
                searchFeatured = emptyList()
            } finally {
                searchFeaturedLoading = false
            }
        }
    }

}
