package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.TrackRow

class SongSeeAllItemContent(private val items: List<Song>, private val controller: AppController, private val songs: List<Song>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // The row's song comes from items, while songs is the queue handed to playback.
            val song = items[i]
        val current = controller.player.current
        // Matches by id; a null current song highlights no row.
        val isCurrent = current?.id == song.id
        TrackRow(
            song = song,
            onClick = remember(controller, song, songs) { SongSeeAllPlayAction(controller, song, songs) },
            isCurrent = isCurrent,
            onMore = SongSeeAllTrackContent(controller, song),
        )
        // No divider follows the row at the last index of songs.
        if (i != songs.lastIndex) DividerLine()
    }
}
