/*
 * Shows the user's liked or saved songs as a paged list, with the title, trailing icon and toggle
 * action all chosen by the single liked flag. When the screen enters, or liked changes, an effect
 * asks the controller to load the matching list. The screen then reads that list from the
 * controller on every recomposition. The loading, error and paging flags it reads are the same
 * songsList fields in both modes. Tapping a row plays that song with the whole list shown as the
 * queue, and the footer asks the controller for the next page of the same mode.
 */
package ir.velravan.nativeapp.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.LoadMoreFooter
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary

@Composable
fun AccountSongsScreen(controller: AppController, liked: Boolean) {
    // Keyed on liked, so switching modes in the same composition reruns the load, while an
    // ordinary recomposition with the same flag does not.
    LaunchedEffect(liked) { if (liked) controller.loadLikedSongs() else controller.loadSavedSongs() }
    // The same list feeds the rows, the play queue and the footer check, so all three always agree
    // on which mode is shown.
    val songs = if (liked) controller.likedSongs else controller.savedSongs
    Column(Modifier.fillMaxSize().background(primary)) {
        ScreenTopBar(if (liked) "آهنگ‌های پسندیده" else "آهنگ‌های ذخیره‌شده", { controller.back() })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The spinner appears only while nothing is shown yet; a reload over existing rows
            // keeps them visible. The error text, when set, replaces the empty message only while
            // the list is empty, so with rows present no error is shown here.
            if (controller.songsListLoading && songs.isEmpty()) item {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp, modifier = Modifier.padding(24.dp))
            } else if (songs.isEmpty()) item {
                Text(controller.songsListError ?: "آهنگی اینجا نیست.", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, modifier = Modifier.padding(24.dp))
            }
            // Song ids must be unique within the list, since LazyColumn rejects duplicate keys;
            // keying by id also keeps each row's state attached to its song when the list shifts.
            items(songs, key = { it.id }) { song ->
                TrackRow(song, { controller.playSong(song, songs) }, controller.player.current?.id == song.id, {
                    // Unliking or unsaving takes the song out of this list.
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).tvClickable(CircleShape) {
                            if (liked) controller.toggleLike(song) else controller.toggleSave(song)
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon is always the filled form, since every song in this list is
                        // liked or saved; the second argument is the content description read by
                        // accessibility services.
                        Icon(if (liked) Icons.Filled.Favorite else Icons.Filled.Bookmark, if (liked) "برداشتن پسند" else "برداشتن ذخیره", Modifier.size(20.dp), tint = secondary)
                    }
                })
            }
            // The footer is added only after at least one song, so an empty or first-loading list
            // never shows a load-more control; the same liked flag goes to loadMoreActionSongs.
            if (songs.isNotEmpty()) item {
                LoadMoreFooter(
                    loading = controller.songsListLoadingMore,
                    hasMore = controller.songsListHasMore,
                    onLoadMore = { controller.loadMoreActionSongs(liked) },
                )
            }
        }
    }
}
