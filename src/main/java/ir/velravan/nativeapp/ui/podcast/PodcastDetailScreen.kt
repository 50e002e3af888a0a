/*
 * Shows one podcast's page and pages through its episodes. All data comes from controller state
 * (podcastDetail, podcastEpisodes and the loading, error and paging flags), so the screen redraws
 * as the controller fills these in. The page is one lazy list in this order: the show header, the
 * description, a loading or empty item, the episode rows, and a load-more footer.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.toPersianDigits
import ir.velravan.nativeapp.ui.components.LoadMoreFooter
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

@Composable
fun PodcastDetailScreen(controller: AppController, id: String) {
    // Keyed on id, so the load runs when the screen first shows and again only if id changes.
    // Recomposing with the same id does not reload.
    LaunchedEffect(id) { controller.loadPodcastDetail(id) }
    val show = controller.podcastDetail
    val episodes = controller.podcastEpisodes
    Column(Modifier.fillMaxSize().background(primary)) {
        // Until the detail arrives, the bar shows the generic podcast title. The back arrow goes
        // through controller.back().
        ScreenTopBar(show?.title ?: "پادکست", { controller.back() })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header appears only once the show is loaded. Before that, the list starts with
            // the episode status item.
            if (show != null) item {
                Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    NetworkImage(show.coverUrl, show.title, Modifier.size(112.dp), 18.dp, show.id)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(show.title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        if (!show.artistName.isNullOrBlank()) Text(show.artistName, color = secondary, fontSize = 12.sp)
                        // The count comes from podcastTotalEpisodes rather than episodes.size, so
                        // it can exceed the rows loaded so far.
                        Text("${controller.podcastTotalEpisodes.toString().toPersianDigits()} اپیزود", color = textMain.copy(alpha = 0.5f), fontSize = 11.sp)
                    }
                }
            }
            if (show != null && !show.description.isNullOrBlank()) item {
                Text(show.description, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 20.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // Loading takes precedence. The empty message shows only when loading has finished
            // with no episodes, and uses the controller's error text if there is one, otherwise
            // "no episodes found."
            if (controller.podcastEpisodesLoading) item { PodcastLoading() }
            else if (episodes.isEmpty()) item { PodcastMessage(controller.podcastEpisodesError ?: "اپیزودی پیدا نشد.") }
            // The episode rows are added after the status item on every pass, whether or not a
            // load is running.
            episodeRows("اپیزودها", episodes, controller)
            // The footer appears only once at least one episode is listed. Its spinner and
            // visibility follow podcastEpisodesLoadingMore and podcastHasMore.
            if (episodes.isNotEmpty()) item {
                LoadMoreFooter(
                    loading = controller.podcastEpisodesLoadingMore,
                    hasMore = controller.podcastHasMore,
                    onLoadMore = { controller.loadMorePodcastEpisodes() },
                )
            }
        }
    }
}
