/*
 * Builds the content for each item of a lazy list of song rows. TvArtistSongItem returns a lambda
 * that reads items[index] and marks the row as playing when its id equals the player's current
 * track id. It attaches a remembered play action and, as the trailing slot, the save toggle from
 * trackContent.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary

/**
 * The lambda's Int indexes items, so it must stay within items' bounds. songs goes only to
 * PlaySongAction, so the list it gets can differ from the rows shown. remember rebuilds the action
 * only when controller, song or songs changes.
 */
@Composable
internal fun TvArtistSongItem(
    items: List<Song>,
    controller: AppController,
    songs: List<Song>,
): (@Composable LazyItemScope.(Int) -> Unit) = { index ->
    val song = items[index]
    val isCur = controller.player.current?.id == song.id
    val click = remember(controller, song, songs) { PlaySongAction(controller, song, songs) }
    TrackRow(song, click, isPlaying = isCur, trailing = trackContent(controller, song))
}

/** The save toggle at the end of a song row: filled when saved, outlined otherwise. */
internal fun trackContent(controller: AppController, song: Song): @Composable () -> Unit = {
    val saved = controller.isSaved(song)
    Icon(
        imageVector = if (saved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
        contentDescription = "ذخیره",
        tint = if (saved) secondary else Color.White.copy(alpha = 0.42f),
        modifier = Modifier
            .size(20.dp)
            .tvClickable(onClick = remember(controller, song) { ToggleSaveSongAction(controller, song) }),
    )
}
