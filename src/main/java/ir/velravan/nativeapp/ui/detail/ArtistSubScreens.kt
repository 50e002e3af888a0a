/*
 * Two Compose screens list an artist's songs and albums held by AppController. Each screen starts
 * a load for the artist id and pages further through a footer that reads the controller's paging
 * state. The songs screen keeps filter, sort and search state per artist. It sends the trimmed
 * search and the chosen sort to the server, then applies the same filter, search and sort locally
 * to what is held. The albums screen loads once per artist and lays albums out two to a row.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.toPersianNumber
import ir.velravan.nativeapp.ui.components.ArtistSongFilter
import ir.velravan.nativeapp.ui.components.ArtistSongFilterRow
import ir.velravan.nativeapp.ui.components.EmptyState
import ir.velravan.nativeapp.ui.components.EndOfListFooter
import ir.velravan.nativeapp.ui.components.LoadMoreFooter
import ir.velravan.nativeapp.ui.components.MusicSortButton
import ir.velravan.nativeapp.ui.components.MusicSortMode
import ir.velravan.nativeapp.ui.components.MusicSortSheet
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.apiOrder
import ir.velravan.nativeapp.ui.components.apiSortBy
import ir.velravan.nativeapp.ui.components.filterArtistSongs
import ir.velravan.nativeapp.ui.components.rememberScreenLazyListState
import ir.velravan.nativeapp.ui.components.sortSongs
import ir.velravan.nativeapp.ui.podcast.PodcastSearchField
import ir.velravan.nativeapp.ui.theme.secondary

import kotlinx.coroutines.delay

@Composable
fun ArtistSongsScreen(controller: AppController, id: String, name: String) {
    // The effect reruns only when id changes, and it skips the reload when the controller already
    // holds songs for this artist, so returning to the screen keeps the pages already loaded.
    LaunchedEffect(id) {
        if (controller.artistSongsFor != id || controller.artistSongs.isEmpty()) {
            controller.loadArtistSongs(id)
        }
    }
    // Keying remember on id resets the filter, sort and search when another artist is shown.
    var filter by remember(id) { mutableStateOf(ArtistSongFilter.All) }
    // Newest is the order of the first page (createdAt, descending), so the footer's next pages
    // continue it.
    var sort by remember(id) { mutableStateOf(MusicSortMode.Newest) }
    var search by remember(id) { mutableStateOf("") }
    // Holds the query last sent to the server. On first composition both values are empty, so the
    // search effect returns at once and the load is left to the id effect.
    var loadedSearch by remember(id) { mutableStateOf("") }
    // Not keyed on id, so an open sort sheet survives an id change.
    var showSort by remember { mutableStateOf(false) }
    // Each keystroke restarts this effect and cancels a pending delay, so only a query left
    // unchanged for 400 ms reaches the server. A cleared (blank) query reloads at once, with no
    // delay.
    LaunchedEffect(search) {
        if (search == loadedSearch) return@LaunchedEffect
        // Debounce typing before asking the server
        if (search.isNotBlank()) delay(400)
        // Set before the load, so a recomposition that brings back the same query returns early
        // instead of loading twice.
        loadedSearch = search
        controller.loadArtistSongs(
            id = id,
            sortBy = apiSortBy(sort),
            order = apiOrder(sort),
            search = search.trim().takeIf(String::isNotBlank),
        )
    }
    // Keeps the first copy of each song id, so songs repeated across pages appear once and the
    // list keys below stay unique.
    val items = controller.artistSongs.distinctBy { it.id }
    val filtered = filterArtistSongs(items, filter)
    // The untrimmed query is matched locally against title and subtitle, so the list narrows right
    // away while the server request is still waiting out the debounce.
    val searched = filtered.filter { s ->
        search.isBlank() ||
            s.title.contains(search, ignoreCase = true) ||
            s.subtitle.contains(search, ignoreCase = true)
    }
    val sorted = sortSongs(searched, sort)
    Column(Modifier.fillMaxSize()) {
        // The count is appended only when the server total is positive; otherwise the title is
        // just the artist name.
        ScreenTopBar(
            "آهنگ های $name" +
                if (controller.artistSongsTotal > 0) " (${toPersianNumber(controller.artistSongsTotal)})" else "",
            { controller.back() },
            { MusicSortButton(onClick = { showSort = true }) },
            titleSize = 16,
        )
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            PodcastSearchField(
                query = search,
                onQueryChange = { search = it },
                onClear = { search = "" },
                hint = "جستجو در آهنگ های این هنرمند...",
            )
        }
        ArtistSongFilterRow(selected = filter, onSelect = { filter = it })
        when {
            // While the controller reports a load, the spinner replaces the whole list, even when
            // songs are already held.
            controller.artistDetailLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
            sorted.isNotEmpty() -> {
                // The saved scroll position is keyed by artist, filter and sort, so each
                // combination keeps its own position; a change in search does not switch keys.
                val listState = rememberScreenLazyListState("artist-songs:$id:${filter.name}:${sort.name}")
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(sorted.size, key = { sorted[it].id }) { i ->
                        ArtistSongRow(sorted, controller, i)
                    }
                    item {
                        // The paging entry is looked up under a fixed key, not per artist, so it
                        // reflects whichever artist songs load ran last.
                        val paging = controller.paging("artist:songs")
                        LoadMoreFooter(
                            loading = paging.loading,
                            hasMore = paging.hasMore,
                        ) {
                            // The next page carries the same sort and trimmed search as the first
                            // page, so the appended songs follow the same server order.
                            controller.loadMoreArtistSongs(
                                id = id,
                                sortBy = apiSortBy(sort),
                                order = apiOrder(sort),
                                search = search.trim().takeIf(String::isNotBlank),
                            )
                        }
                        // Shown once no more pages remain and no load is running, so it never
                        // appears under a spinning footer.
                        if (!paging.hasMore && !paging.loading) EndOfListFooter()
                    }
                }
            }
            else -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                // A non-blank search means the query matched nothing; otherwise the artist has no
                // songs.
                Text(
                    text = if (search.isNotBlank()) "نتیجه‌ای یافت نشد." else "هنوز آهنگی برای این هنرمند ثبت نشده است.",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 14.sp,
                )
            }
        }
    }
    if (showSort) {
        // Picking a sort reloads the first page from the server with the current search and
        // records that search as loaded.
        MusicSortSheet(
            selected = sort,
            onDismiss = { showSort = false },
            onSelect = {
                sort = it
                // آهنگ‌های هنرمند سمت سرور مرتب می‌شوند (رفت به صفحهٔ اول).
                loadedSearch = search
                controller.loadArtistSongs(
                    id = id,
                    sortBy = apiSortBy(it),
                    order = apiOrder(it),
                    search = search.trim().takeIf(String::isNotBlank),
                )
            },
        )
    }
}

@Composable
fun ArtistAlbumsScreen(controller: AppController, id: String, name: String) {
    // Loads when no albums are held yet or the artist shown last is another one.
    LaunchedEffect(id) {
        // Skipped while an album load is already running, which avoids sending a second request
        // for the same artist.
        if (!controller.artistAllAlbumsLoading && (controller.artistAllAlbums.isEmpty() || controller.artistAlbumsFor != id)) controller.loadArtistAlbums(id)
    }
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(
            if (controller.artistAlbumsTotal > 0) "آلبوم‌های هنرمند (${toPersianNumber(controller.artistAlbumsTotal)})" else "آلبوم‌های هنرمند",
            { controller.back() },
            titleSize = 16,
        )
        when {
            // The spinner shows only when nothing is held; with albums held, the list stays
            // visible during a load.
            controller.artistAllAlbumsLoading && controller.artistAllAlbums.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                Alignment.Center,
            ) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
            // An error message from the controller takes the place of the default empty text.
            controller.artistAllAlbums.isEmpty() -> EmptyState(
                controller.artistAllAlbumsError ?: "آلبومی برای این هنرمند پیدا نشد.",
            )
            else -> {
                val listState = rememberScreenLazyListState("artist-albums:$id")
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Two albums per row
                    val rows = controller.artistAllAlbums.distinctBy { it.id }.chunked(2)
                    // Each row is keyed by its first album's id. The last row may hold one album:
                    // for example, 5 albums give rows of 2, 2 and 1.
                    items(rows.size, key = { rows[it].firstOrNull()?.id ?: "" }) { i ->
                        ArtistAlbumsItemContent(rows, controller, i)
                    }
                    item {
                        // Uses the albums paging entry, so its loading and hasMore flags drive
                        // this footer.
                        val paging = controller.paging("artist:albums")
                        LoadMoreFooter(
                            loading = paging.loading,
                            hasMore = paging.hasMore,
                        ) { controller.loadMoreArtistAlbums(id) }
                        if (!paging.hasMore && !paging.loading) EndOfListFooter()
                    }
                }
            }
        }
    }
}

/** One artist song: tap plays it within the shown list, the trailing icon saves it. */
@Composable
private fun ArtistSongRow(sorted: List<Song>, controller: AppController, i: Int) {
    val song = sorted[i]
    // The row is marked as playing when its id matches the player's current song.
    val isCur = controller.player.current?.id == song.id
    // The action is rebuilt whenever the shown list changes, so playback uses the list in its
    // current filter, search and sort order.
    val click = remember(controller, song, sorted) { PlaySongAction(controller, song, sorted) }
    TrackRow(song, click, isPlaying = isCur, trailing = trackContent(controller, song))
}
