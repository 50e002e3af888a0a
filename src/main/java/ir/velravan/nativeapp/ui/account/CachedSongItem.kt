/*
 * Renders one cached-song row for the song at an index. The row is marked as playing when its id
 * matches the player's current song. Tapping it plays that song through playSong, and its trailing
 * delete button calls removeCachedSong for it.
 */
package ir.velravan.nativeapp.ui.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.TrackRow

internal class CachedSongItem(
    private val items: List<Song>,
    private val controller: AppController,
    private val cached: List<Song>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        val current = controller.player.current
        val isCurrent = current?.id == song.id
        TrackRow(
            song = song,
            onClick = { controller.playSong(song, cached) },
            isPlaying = isCurrent,
            trailing = { DeleteSongButton { controller.removeCachedSong(song) } }
        )
    }
}
