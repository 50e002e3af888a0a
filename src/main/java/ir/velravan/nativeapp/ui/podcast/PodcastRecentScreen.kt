/*
 * Shows recently played podcast episodes in a scrolling column that loads more pages. One effect
 * asks the controller to load the list on entry. A second effect runs PodcastRecentLoadMore in its
 * own scope. The controller's recentPodcasts, recentPodcastsLoading and recentPodcastsLoadingMore
 * fields decide what is drawn.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.theme.primary

@Composable
fun PodcastRecentScreen(controller: AppController) {
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { controller.loadRecentPodcasts() }
    val scroll = rememberScrollState()
    // Re-checked whenever the position or the content height changes.
    LaunchedEffect(scroll.value, scroll.maxValue) { PodcastRecentLoadMore(controller, scroll)(this) }
    val episodes = controller.recentPodcasts
    Column(Modifier.fillMaxSize().background(primary)) {
        ScreenTopBar("پادکست‌های اخیر", { controller.back() })
        Column(Modifier.fillMaxSize().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The full spinner shows only while nothing is loaded yet. Once episodes exist,
            // further loading shows only the spinner under the list.
            if (controller.recentPodcastsLoading && episodes.isEmpty()) PodcastLoading()
            else if (episodes.isEmpty()) PodcastMessage("هنوز پادکستی گوش نداده‌اید.")
            episodes.forEach { EpisodeRow(controller, it, episodes) }
            if (controller.recentPodcastsLoadingMore) PodcastLoading()
            Spacer(Modifier.height(110.dp))
        }
    }
}
