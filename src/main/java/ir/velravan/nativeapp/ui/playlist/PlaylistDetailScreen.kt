/*
 * Draws a playlist's detail page and the user's own playlist grid, both driven by AppController
 * state. Each screen asks the controller to load on entry, then draws a spinner, an empty state or
 * a lazy list from what the controller holds. In the detail page, sort chips, play all, follow and
 * load more all call back into the controller, which replaces the shown detail. Delete goes
 * through a shared confirmation dialog whose texts come from DeletePlaylistDialogTexts. Each
 * screen keeps only the local state that opens the dialog, and clears it before asking the
 * controller to delete.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import ir.velravan.nativeapp.data.toPersianNumber
import ir.velravan.nativeapp.ui.components.EmptyState
import ir.velravan.nativeapp.ui.components.LoadMoreFooter
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/** Sort sent for each filter chip; Songs is the playlist's own order. */
private fun SongFilter.sortBy(): String = when (this) {
    // These values go to reloadPlaylistSongs and are also matched against
    // controller.playlistSongsSortBy to light the chosen chip, so each filter needs its own value.
    SongFilter.Songs -> "velravan"
    SongFilter.Newest -> "createdAt"
    SongFilter.Popular -> "playCount"
}

/**
 * A playlist: header, follow (public playlists) or delete (the user's own), play all, sort chips and
 * songs with load-more; a playlist with children lists its children instead.
 */
@Composable
fun PlaylistDetailScreen(controller: AppController, id: String, public: Boolean, fallbackTitle: String?) {
    // Coming back from a child playlist finds another playlist loaded: load this one again.
    LaunchedEffect(id) { if (controller.playlistDetail?.id != id) controller.loadPlaylistDetail(id) }
    // Keyed on id, so an open confirmation does not carry over to another playlist.
    var confirmDelete by remember(id) { mutableStateOf(false) }
    // A detail of a different playlist still held by the controller counts as absent here, so the
    // page shows the spinner or an empty state and the passed-in title rather than the wrong
    // playlist.
    val detail = controller.playlistDetail?.takeIf { it.id == id }
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(detail?.title ?: fallbackTitle ?: "پلی‌لیست", { controller.back() })
        when {
            // The branches are checked in order: the spinner shows only while nothing is loaded
            // for this id, then the controller's error or a default message, then child playlists
            // in place of songs.
            detail == null && controller.playlistDetailLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
            detail == null -> EmptyState(controller.playlistDetailError ?: "پلی‌لیست پیدا نشد.")
            detail.hasChild -> PlaylistChildren(controller, id, controller.playlistChildren, controller.playlistChildrenLoading)
            else -> {
                // Duplicate song ids are dropped, keeping the first of each, so the list keys
                // below stay unique; this same list feeds play all and playSong.
                val songs = detail.songs.distinctBy { it.id }
                // Any sort value that matches no filter falls back to lighting the Songs chip.
                val selected = SongFilter.entries.firstOrNull { it.sortBy() == controller.playlistSongsSortBy } ?: SongFilter.Songs
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            NetworkImage(detail.coverUrl, detail.title, Modifier.size(120.dp), 16.dp, detail.id)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(detail.title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                                // The count takes the larger of the reported total and the loaded
                                // songs, so a total of 40 with 20 loaded shows 40, and a total of
                                // 0 with 12 loaded shows 12; the followers part is left out when
                                // its count is null.
                                Text(
                                    "${toPersianNumber(maxOf(detail.totalSongs, songs.size))} آهنگ" +
                                        (detail.followersCount?.let { " · ${toPersianNumber(it)} دنبال‌کننده" } ?: ""),
                                    color = Color.White.copy(alpha = 0.55f),
                                    fontSize = 12.sp,
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    PillButton("پخش همه", Icons.Filled.PlayArrow) { controller.playSongs(songs) }
                                    // Only public playlists offer follow; a non-public one is
                                    // treated as the user's own and offers delete, which only
                                    // opens the confirmation.
                                    if (public) {
                                        PillButton(if (detail.isFollowing) "دنبال شده" else "دنبال کردن", null) { controller.togglePlaylistFollow() }
                                    } else {
                                        PillButton("حذف", Icons.Filled.Delete) { confirmDelete = true }
                                    }
                                }
                            }
                        }
                    }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SongFilter.entries.forEach { filter ->
                                SortChip(filter.label, filter == selected) {
                                    // Each chip reloads with its own sort, always descending; the
                                    // chosen chip is then derived from the controller's sort
                                    // value, not kept here.
                                    controller.reloadPlaylistSongs(id, filter.sortBy(), "desc")
                                }
                            }
                        }
                    }
                    // While a reload runs with a detail already shown, a spinner row sits above
                    // the old songs until the new ones arrive.
                    if (controller.playlistDetailLoading) {
                        item { Box(Modifier.fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(color = secondary, strokeWidth = 2.dp) } }
                    }
                    // Playing state comes from the player's current song id, so the matching row
                    // lights up whichever list the song was started from.
                    items(songs, key = { it.id }) { song ->
                        TrackRow(
                            song,
                            onClick = { controller.playSong(song, songs) },
                            isPlaying = controller.player.current?.id == song.id,
                        )
                    }
                    item {
                        // Paging state is kept per playlist, under a key that includes its id.
                        val paging = controller.paging("playlist:detail:$id")
                        LoadMoreFooter(loading = paging.loading, hasMore = paging.hasMore, onLoadMore = { controller.loadMorePlaylistSongs(id) })
                    }
                }
            }
        }
    }
    // Confirm clears the flag before deleting, so the dialog closes whatever the delete call does
    // next.
    if (confirmDelete) {
        DeletePlaylistDialog(
            onConfirm = {
                confirmDelete = false
                controller.deletePlaylist(id)
            },
            onDismiss = { confirmDelete = false },
            confirmText = DeletePlaylistDialogTexts.detailConfirmText,
            dismissText = DeletePlaylistDialogTexts.detailDismissText,
            title = DeletePlaylistDialogTexts.detailTitle,
        )
    }
}

/** The user's playlists two a row, a field to create one, and delete on long press. */
@Composable
fun MyPlaylistsScreen(controller: AppController) {
    // Keyed on Unit, so the list is requested once each time the screen enters composition.
    LaunchedEffect(Unit) { controller.loadMyPlaylists() }
    // Null means no dialog; holding a playlist opens the delete dialog below for it.
    val deleteTarget = remember { mutableStateOf<PlaylistItem?>(null) }
    var name by remember { mutableStateOf("") }
    // Ids are deduplicated before pairing, so each row's first id is a unique key; five playlists
    // give three rows, and the last row holds one.
    val rows = controller.myPlaylists.distinctBy { it.id }.chunked(2)
    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("پلی‌لیست‌های من", { controller.back() })
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlaylistTextField(name, { name = it }, "نام پلی‌لیست جدید", null, Modifier.weight(1f))
            PillButton("ساختن", Icons.Filled.Add) {
                // The field is cleared only when the callback reports success, so a failed create
                // keeps the typed name.
                controller.createPlaylist(name) { ok -> if (ok) name = "" }
            }
        }
        when {
            // The spinner shows only while loading with nothing to draw; once rows exist they stay
            // on screen during later loads, and an empty result shows the controller's error or a
            // default message.
            controller.myPlaylistsLoading && rows.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
            }
            rows.isEmpty() -> EmptyState(controller.myPlaylistsError ?: "هنوز پلی‌لیستی نساخته‌اید.")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(rows.size, key = { rows[it].first().id }, contentType = { NullContentType(rows[it]) }) {
                    // The row builder gets the same deleteTarget state that opens the dialog
                    // below, and its result is invoked with this item scope and the row index.
                    MyPlaylistsRowItem(rows, controller, deleteTarget)(this, it)
                }
                item {
                    val paging = controller.paging("my:playlists")
                    LoadMoreFooter(loading = paging.loading, hasMore = paging.hasMore, onLoadMore = { controller.loadMoreMyPlaylists() })
                }
            }
        }
    }
    // Captured as target, so confirm still deletes the right playlist after deleteTarget is
    // cleared on the line before.
    deleteTarget.value?.let { target ->
        DeletePlaylistDialog(
            onConfirm = {
                deleteTarget.value = null
                controller.deletePlaylist(target.id)
            },
            onDismiss = { deleteTarget.value = null },
            confirmText = DeletePlaylistDialogTexts.myPlaylistsConfirmText,
            dismissText = DeletePlaylistDialogTexts.myPlaylistsDismissText,
            title = DeletePlaylistDialogTexts.myPlaylistsTitle,
        )
    }
}

@Composable
private fun DeletePlaylistDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: @Composable RowScope.() -> Unit,
    dismissText: @Composable RowScope.() -> Unit,
    title: @Composable () -> Unit,
) {
    // The dialog has only a title and two buttons, with no body text, and containerColor replaces
    // its default surface color.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, content = confirmText) },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissText) },
        title = title,
        containerColor = Color(0xFF1F1F1F),
    )
}

@Composable
private fun PillButton(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector?, onClick: () -> Unit) {
    // With a null icon only the label is drawn, as for the follow button; RoundedCornerShape(50)
    // is a percentage, which gives fully rounded ends.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(secondary.copy(alpha = 0.15f))
            .tvClickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = secondary)
        Text(label, color = secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun SortChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips are filled with secondary and use black text, while the others are
    // transparent with a faint white border, so they read as outlines.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) secondary else Color.Transparent)
            .border(1.dp, if (selected) secondary else Color.White.copy(alpha = 0.2f), RoundedCornerShape(50))
            .tvClickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color.Black else Color.White.copy(alpha = 0.8f),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
