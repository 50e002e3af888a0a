/*
 * Builds the main podcast tab as one lazy column, and holds row and status helpers that the other
 * podcast screens reuse. A header with the search field and the saved and recent links always
 * comes first. A non-blank podcastSearchQuery replaces everything below it with search results.
 * Otherwise podcastPage picks between a spinner, an error with retry, or the page sections. The
 * sections are a category row, whose choice is kept locally and passed to loadPodcastCategory,
 * followed by fixed episode and show carousels. The carousel helpers add nothing for empty lists.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PodcastCategory
import ir.velravan.nativeapp.data.PodcastShow
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.SectionTitle
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

@Composable
fun PodcastsScreen(controller: AppController) {
    // Runs once per entry. The retry button further down calls loadPodcasts(true) instead.
    LaunchedEffect(Unit) { controller.loadPodcasts() }
    // Held with remember only, so the chosen category is lost when the screen leaves composition.
    // Null means no category is open.
    var selectedId by remember { mutableStateOf<String?>(null) }
    val page = controller.podcastPage
    val query = controller.podcastSearchQuery
    LazyColumn(
        Modifier.fillMaxSize().background(primary),
        contentPadding = PaddingValues(top = 16.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("پادکست", color = textMain, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // Each keystroke goes to searchPodcasts. Clearing sends the empty string, which is
                // blank, so the normal page sections come back.
                PodcastSearchField(
                    query = query,
                    onQueryChange = { controller.searchPodcasts(it) },
                    onClear = { controller.searchPodcasts("") },
                    hint = "جستجوی پادکست و اپیزود...",
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PodcastLink("ذخیره‌شده‌ها", Icons.Filled.Bookmark, Modifier.weight(1f)) { controller.openPodcastSaved() }
                    PodcastLink("اخیراً شنیده‌شده", Icons.Filled.History, Modifier.weight(1f)) { controller.openPodcastRecent() }
                }
            }
        }
        // isNotBlank treats an all-space query like an empty one, so typing only spaces keeps the
        // normal page.
        if (query.isNotBlank()) {
            if (controller.podcastSearchLoading) item { PodcastLoading() }
            else if (controller.podcastSearchShows.isEmpty() && controller.podcastSearchEpisodes.isEmpty()) item {
                PodcastMessage("نتیجه‌ای پیدا نشد.")
            } else {
                showCarousel("پادکست‌ها", controller.podcastSearchShows, controller)
                episodeRows("اپیزودها", controller.podcastSearchEpisodes, controller)
            }
            // Leaves the LazyColumn builder early, so no page sections are added under the search
            // results.
            return@LazyColumn
        }
        when {
            // A null page while loading shows the spinner. A null page that is not loading counts
            // as a failure and offers retry. Once a page exists it stays on screen, whatever the
            // loading flag is.
            page == null && controller.podcastLoading -> item { PodcastLoading() }
            page == null -> item {
                Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    PodcastMessage(controller.podcastError ?: "خطا در بارگذاری پادکست‌ها")
                    Text(
                        "تلاش دوباره",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 12.dp).clip(RoundedCornerShape(12.dp)).background(secondary)
                            .tvClickable { controller.loadPodcasts(true) }.padding(horizontal = 18.dp, vertical = 8.dp)
                    )
                }
            }
            else -> {
                val categories = page.categories
                // With no categories, both the category row and any selected category's shows are
                // left out.
                if (categories.isNotEmpty()) {
                    item { SectionTitle("دسته‌بندی‌ها", Modifier.padding(horizontal = 16.dp)) }
                    item {
                        // Tapping the selected category again clears it. With selectedId "a",
                        // tapping "a" sets selectedId to null and calls loadPodcastCategory(null).
                        // Tapping "b" selects and loads "b".
                        val onSelect: (PodcastCategory) -> Unit = { category ->
                            val next = if (category.id == selectedId) null else category
                            selectedId = next?.id
                            controller.loadPodcastCategory(next)
                        }
                        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(
                                categories.size,
                                key = CategorySectionItemKey({ _, item -> (item as PodcastCategory).id }, categories),
                                contentType = CategorySectionItemContentType(categories)
                            ) { index -> CategorySectionItemContent(categories, selectedId, onSelect)(this, index) }
                        }
                    }
                    // While a category is selected, podcastCategoryLoading shows a spinner. After
                    // loading, showCarousel adds nothing if podcastCategoryShows is empty. A null
                    // podcastCategoryTitle gives an empty heading.
                    if (selectedId != null) {
                        if (controller.podcastCategoryLoading) item { PodcastLoading() }
                        else showCarousel(controller.podcastCategoryTitle ?: "", controller.podcastCategoryShows, controller)
                    }
                }
                // The sections always keep this order. Each helper skips its own section when its
                // list is empty, so only the non-empty ones appear.
                episodeCarousel("اپیزودهای دنبال‌شده", page.followedEpisodes, controller)
                episodeCarousel("پیشنهاد برای شما", page.recommendedEpisodes, controller)
                showCarousel("پادکست‌های پیشنهادی", page.recommendedShows, controller)
                episodeCarousel("محبوب‌ترین اپیزودها", page.popularEpisodes, controller)
                episodeCarousel("تازه‌ترین اپیزودها", page.newestEpisodes, controller)
            }
        }
    }
}

/**
 * Adds either two items, a heading and one horizontal row, or nothing at all when episodes is
 * empty.
 */
private fun LazyListScope.episodeCarousel(title: String, episodes: List<Song>, controller: AppController) {
    if (episodes.isEmpty()) return
    item { SectionTitle(title, Modifier.padding(horizontal = 16.dp)) }
    item {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                episodes.size,
                key = EpisodeCarouselItemKey({ (it as Song).id }, episodes),
                contentType = EpisodeCarouselContentType(EpisodeCarouselNullContentType, episodes)
            ) { index -> EpisodeCarouselItem(episodes, controller, episodes)(this, index) }
        }
    }
}

/**
 * Works like episodeCarousel but for shows. It adds nothing for an empty list, otherwise a heading
 * plus one LazyRow whose key lambda reads each PodcastShow's id.
 */
private fun LazyListScope.showCarousel(title: String, shows: List<PodcastShow>, controller: AppController) {
    if (shows.isEmpty()) return
    item { SectionTitle(title, Modifier.padding(horizontal = 16.dp)) }
    item {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                shows.size,
                key = ShowCarouselKeyAt({ (it as PodcastShow).id }, shows),
                contentType = ShowCarouselContentTypeAt(ShowCarouselNullContentType, shows)
            ) { index -> with(ShowCarouselItem(shows, controller)) { invoke(index) } }
        }
    }
}

/** Episode rows of a vertical list; a row plays the episode within [episodes]. */
internal fun LazyListScope.episodeRows(title: String?, episodes: List<Song>, controller: AppController) {
    if (episodes.isEmpty()) return
    if (title != null) item { SectionTitle(title, Modifier.padding(horizontal = 16.dp)) }
    // Each key is "episode-" followed by the id, so id "42" gives "episode-42". Lazy lists reject
    // duplicate keys, so episode ids must be unique within the list.
    items(episodes.size, key = { "episode-${episodes[it].id}" }) { index ->
        EpisodeRow(controller, episodes[index], episodes)
    }
}

@Composable
internal fun EpisodeRow(controller: AppController, episode: Song, episodes: List<Song>) {
    Box(Modifier.padding(horizontal = 16.dp)) {
        // A row is marked current when the player's current item has the same id as this episode.
        // When nothing is current the comparison is against null.
        TrackRow(episode, PlayEpisodeOnClick(controller, episode, episodes), controller.player.current?.id == episode.id, compact = true)
    }
}

@Composable
private fun PodcastLink(title: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so the Row weight it carries applies to the outer box.
    // clip before background rounds the tint. tvClickable before padding makes the padded area
    // clickable.
    Row(
        modifier.clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.06f)).tvClickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // No content description is given, so only the title text beside the icon labels the link.
        Icon(icon, null, Modifier.size(16.dp), tint = secondary)
        Text(title, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun PodcastLoading() {
    // Full width with 24dp padding, so the spinner sits centred inside whatever list item holds
    // it.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
    }
}

@Composable
internal fun PodcastMessage(text: String) {
    // Full width with 24dp padding and a dimmed colour. It is used both for empty states and for
    // error text.
    Text(text, color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(24.dp))
}
