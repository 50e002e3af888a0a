package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.TrackRow

/**
 * Returns an item builder whose index must be within items. The click handler is remembered per
 * controller, song and songs, and with no current track no row is marked playing.
 */
@Composable
internal fun TvArtistSongItem(
    items: List<Song>,
    controller: AppController,
    songs: List<Song>,
): (@Composable LazyItemScope.(Int) -> Unit) = { index ->
    val song = items[index]
    val current = controller.player.current
    val isCur = current?.id == song.id
    val click = remember(controller, song, songs) { trackClick(controller, song, songs) }
    TrackRow(song, click, playing = isCur, trailing = trackContent(controller, song))
}
