/*
 * Provides two album screens that read their data from controller state. AlbumListScreen shows a
 * tag's albums two to a row and pages more in through a footer. AlbumDetailScreen loads one album
 * by id, then shows its header, a filter row that re-sorts the songs in memory, and the song rows.
 * Both screens choose, in the same order, between a spinner, an empty state and the list, and show
 * the error text only in place of an empty list.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.toPersianNumber
import ir.velravan.nativeapp.ui.components.EmptyState
import ir.velravan.nativeapp.ui.components.LoadMoreFooter
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/** Albums of a tag, two a row, with load-more. */
@Composable
fun AlbumListScreen(controller: AppController, title: String, tagId: String?) {
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(title, { controller.back() })
        // distinctBy keeps the first album for each id. This makes the first album's id in each
        // row unique, which the row key depends on. chunked(2) turns 5 albums into rows of 2, 2
        // and 1, so the last row may hold a single album.
        val rows = controller.albumList.distinctBy { it.id }.chunked(2)
        when {
            // The spinner shows only while loading with no rows yet; later page loads leave the
            // rows in place.
            controller.albumListLoading && rows.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
            rows.isEmpty() -> EmptyState(controller.albumListError ?: "آلبومی پیدا نشد.")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each row's key is the id of its first album. The casts assume each row is a list
                // of PlaylistItem, as chunking albumList produces.
                items(
                    rows.size,
                    key = AlbumListKeyLookup({ ((it as List<*>).first() as PlaylistItem).id }, rows),
                    contentType = AlbumListContentTypeLookup(AlbumListDefaultContentType, rows),
                ) { AlbumListItemContent(rows, controller, it) }
                // The footer is always the last item, and it reads the paging state stored for
                // this tag's list key.
                item {
                    val paging = controller.paging(controller.albumListKey(tagId))
                    LoadMoreFooter(loading = paging.loading, hasMore = paging.hasMore, onLoadMore = { controller.loadMoreAlbumList(tagId.orEmpty()) })
                }
            }
        }
    }
}

/** The songs an album filter shows: the album's order, newest first, or most played first. */
private fun filterAlbumSongs(songs: List<Song>, filter: AlbumSongFilter): List<Song> = when (filter) {
    // Songs keeps the album's own order unchanged.
    AlbumSongFilter.Songs -> songs
    // Dates are compared as text, so the order is correct only if createdAt is in a format that
    // sorts the same way as text, such as ISO-8601. Songs with no date sort after all dated ones.
    AlbumSongFilter.Newest -> songs.sortedByDescending { it.createdAt.orEmpty() }
    // A missing play count counts as 0. sortedByDescending is stable, so songs with equal counts
    // keep the album's order.
    AlbumSongFilter.Popular -> songs.sortedByDescending { it.playCount ?: 0 }
}

/** An album: header, filter chips, play all, and its songs (play one, save one). */
@Composable
fun AlbumDetailScreen(controller: AppController, id: String, fallbackTitle: String?, fallbackCover: String?) {
    // Keyed on id. A load starts only if none is running and the held detail belongs to another
    // album, so returning to the album already held does not fetch it again.
    LaunchedEffect(id) {
        if (!controller.albumDetailLoading && controller.albumDetail?.id != id) controller.loadAlbumDetail(id, fallbackTitle, fallbackCover)
    }
    // Keyed on id, so opening another album resets the filter to Songs. It is not saveable and
    // also resets after a configuration change.
    var filter by remember(id) { mutableStateOf(AlbumSongFilter.Songs) }
    // takeIf drops a detail held for another album, so it counts as absent until this id's detail
    // arrives.
    val detail = controller.albumDetail?.takeIf { it.id == id }
    val title = detail?.title ?: fallbackTitle ?: "آلبوم"
    // Songs are made distinct by id before filtering. The header count, play all and the row queue
    // all use this filtered list, so play all follows the chosen order.
    val songs = filterAlbumSongs(controller.albumSongs.distinctBy { it.id }, filter)
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(title, { controller.back() })
        when {
            // Order matters: the spinner shows only while no matching detail exists, and the empty
            // state shows only once loading has ended without one.
            detail == null && controller.albumDetailLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
            detail == null -> EmptyState(controller.albumDetailError ?: "آلبوم پیدا نشد.")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // When the album has no cover of its own, the cover passed in by the
                        // caller is used instead.
                        NetworkImage(detail.coverUrl ?: fallbackCover, title, Modifier.size(120.dp), 16.dp, detail.id)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            if (detail.artistNames.isNotEmpty()) {
                                Text(detail.artistNames.joinToString("، "), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                            }
                            // The count is of distinct songs in the filtered list, and filtering
                            // only reorders, so it does not change when the filter changes.
                            Text("${toPersianNumber(songs.size)} آهنگ", color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp)
                            Text(
                                "پخش همه",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(secondary)
                                    .tvClickable { controller.playSongs(songs) }
                                    .padding(horizontal = 16.dp, vertical = 7.dp),
                                color = Color.Black,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The enum's declaration order sets the chip order. The selected chip is
                        // filled with the accent colour and uses black text.
                        AlbumSongFilter.entries.forEach { option ->
                            Text(
                                option.label,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(if (option == filter) secondary else Color.Transparent)
                                    .border(1.dp, if (option == filter) secondary else Color.White.copy(alpha = 0.2f), RoundedCornerShape(50))
                                    .tvClickable { filter = option }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                color = if (option == filter) Color.Black else Color.White.copy(alpha = 0.8f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                // Covers the case where the detail has arrived but its songs have not, so the
                // header shows with a spinner below it.
                if (songs.isEmpty() && controller.albumDetailLoading) {
                    item { Box(Modifier.fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(color = secondary, strokeWidth = 2.dp) } }
                }
                // Keying by id is valid because the songs were made distinct above. The click
                // action is remembered with songs as a key, so after a filter change each row
                // plays with the newly ordered queue.
                items(songs.size, key = { songs[it].id }) {
                    val song = songs[it]
                    TrackRow(
                        song,
                        onClick = remember(controller, song, songs) { PlaySongAction(controller, song, songs) },
                        isPlaying = controller.player.current?.id == song.id,
                        trailing = trackContent(controller, song),
                    )
                }
            }
        }
    }
}
