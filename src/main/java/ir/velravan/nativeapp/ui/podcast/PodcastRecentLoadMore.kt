package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.ScrollState

import ir.velravan.nativeapp.AppController

import kotlinx.coroutines.CoroutineScope

internal class PodcastRecentLoadMore(
    private val controller: AppController,
    private val scrollState: ScrollState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Auto-paginate: fetch the next page once the user scrolls near the bottom.
        if (!controller.recentPodcastsHasMore || controller.recentPodcastsLoadingMore) return
        if (scrollState.maxValue <= 0) return // nothing to scroll yet
        // Triggers within 600 px of the bottom. With maxValue 2000, loading starts once value
        // reaches 1400.
        if (scrollState.value < scrollState.maxValue - 600) return
        controller.loadMoreRecentPodcasts()
    }
}
