package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PodcastCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController {
    private val scope: CoroutineScope

    private var podcastEpisodePage = 0
    private var podcastEpisodeTotal = 0

    fun searchPodcasts(query: String) {
        val normalized = query.trim()
        // The raw query is stored and compared, so a later call differing only in spaces still
        // makes earlier in-flight results count as outdated.
        podcastSearchQuery = query
        if (normalized.isEmpty()) {
            podcastSearchShows = emptyList()
            podcastSearchEpisodes = emptyList()
            podcastSearchLoading = false
            return
        }
        scope.launch {
            podcastSearchLoading = true
            try {
                val shows = withContext(Dispatchers.IO) { searchShows(normalized) }
                // Shows and episodes are fetched one after the other; if either fails, both lists
                // are cleared.
                val episodes = withContext(Dispatchers.IO) { searchEpisodes(normalized) }
                // Results of an outdated query are dropped.
                if (podcastSearchQuery == query) {
                    podcastSearchShows = shows
                    podcastSearchEpisodes = episodes
                }
            } catch (_: Exception) {
                if (podcastSearchQuery == query) {
                    podcastSearchShows = emptyList()
                    podcastSearchEpisodes = emptyList()
                }
            } finally {
                // Only the job for the current query clears the flag; an outdated job leaves it to
                // the newer one.
                if (podcastSearchQuery == query) {
                    podcastSearchLoading = false
                }
            }
        }
    }

    fun loadPodcastCategory(category: PodcastCategory?) {
        if (category == null) {
            podcastCategoryShows = emptyList()
            podcastCategoryTitle = null
            return
        }
        podcastCategoryTitle = category.title
        scope.launch {
            podcastCategoryLoading = true
            try {
                val shows = withContext(Dispatchers.IO) { fetchCategoryShows(category) }
                // Staleness is judged by title alone, so two categories with the same title are
                // treated as one.
                if (podcastCategoryTitle == category.title) {
                    podcastCategoryShows = shows
                }
            } catch (_: Exception) {
                if (podcastCategoryTitle == category.title) {
                    podcastCategoryShows = emptyList()
                }
            } finally {
                if (podcastCategoryTitle == category.title) {
                    podcastCategoryLoading = false
                }
            }
        }
    }

    fun loadPodcastDetail(id: String) {
        podcastDetail = null
        podcastEpisodes = emptyList()
        podcastEpisodesError = null
        // Page 0 is the first page; loading more requests the page after this one.
        podcastEpisodePage = 0
        podcastEpisodeTotal = 0
        scope.launch {
            podcastEpisodesLoading = true
            try {
                val show = withContext(Dispatchers.IO) { fetchPodcastShow(id) }
                podcastDetail = show
                val json = withContext(Dispatchers.IO) { fetchPodcastPage(id) }
                podcastEpisodes = ContentRepository.parseSongs(json)
                podcastEpisodeTotal = ContentRepository.totalItems(json)
            } catch (error: Exception) {
                podcastEpisodesError = error.message ?: "خطا در بارگذاری اطلاعات پادکست."
            } finally {
                podcastEpisodesLoading = false
            }
        }
    }

    fun loadMorePodcastEpisodes() {
        val show = podcastDetail ?: return
        if (podcastEpisodesLoadingMore || !podcastHasMore) return
        scope.launch {
            podcastEpisodesLoadingMore = true
            try {
                val page = podcastEpisodePage + 1
                val json = withContext(Dispatchers.IO) { fetchPodcastEpisodesPage(show, page) }
                val more = ContentRepository.parseSongs(json)
                // Episodes repeated across pages keep their first occurrence.
                podcastEpisodes = (podcastEpisodes + more).distinctBy { it.id }
                // The page advances only on success, so a failed page is requested again next
                // time.
                podcastEpisodePage = page
                val total = ContentRepository.totalItems(json)
                // A page reporting 0 items keeps the earlier total, e.g. 40 stays 40.
                podcastEpisodeTotal = if (total > 0) total else podcastEpisodeTotal
            } catch (error: Exception) {
                podcastEpisodesError = error.message
            } finally {
                podcastEpisodesLoadingMore = false
            }
        }
    }

}
