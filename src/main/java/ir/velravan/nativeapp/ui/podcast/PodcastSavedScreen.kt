/*
 * Lists the shows and episodes the user follows, both taken from podcastPage. The main podcast
 * screen fills that same page through the same loadPodcasts call. followedShows feed one
 * horizontal row of show cards, and followedEpisodes feed vertical episode rows. Both become empty
 * lists while the page is null.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.SectionTitle
import ir.velravan.nativeapp.ui.theme.primary

@Composable
fun PodcastSavedScreen(controller: AppController) {
    // Keyed on Unit, so the load is asked for once per entry into composition.
    LaunchedEffect(Unit) { controller.loadPodcasts() }
    val page = controller.podcastPage
    val shows = page?.followedShows.orEmpty()
    val episodes = page?.followedEpisodes.orEmpty()
    Column(Modifier.fillMaxSize().background(primary)) {
        ScreenTopBar("پادکست‌های ذخیره‌شده", { controller.back() })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The spinner appears only while no page exists yet. A loaded page with nothing
            // followed shows podcastError if one is set, otherwise the empty-state text.
            if (page == null && controller.podcastLoading) item { PodcastLoading() }
            else if (shows.isEmpty() && episodes.isEmpty()) item {
                PodcastMessage(controller.podcastError ?: "هنوز پادکستی دنبال نکرده‌اید.")
            }
            if (shows.isNotEmpty()) {
                item { SectionTitle("پادکست‌های دنبال‌شده", Modifier.padding(horizontal = 16.dp)) }
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The whole row of shows is a single item of the outer column. Its items
                        // are keyed through a lookup given each show's id, and lazy lists reject
                        // duplicate keys, so show ids must be unique.
                        items(
                            shows.size,
                            key = FollowedShowKeyLookup({ it.id }, shows),
                            contentType = FollowedShowContentTypeLookup(FollowedShowNullContentType, shows)
                        ) { index -> with(FollowedShowItem(shows, controller)) { invoke(index) } }
                    }
                }
            }
            // episodeRows adds nothing for an empty list, so the episode title is skipped as well.
            episodeRows("اپیزودهای دنبال‌شده", episodes, controller)
        }
    }
}
