/*
 * Draws one row of a lazy see-all song list. The song at the given index becomes a TrackRow, which
 * is highlighted when it matches the player's current song. Clicking the row plays it through
 * PlaySongAction with the songs list, and the row ends in a bookmark toggle. Dividers separate the
 * rows.
 */
package ir.velravan.nativeapp.ui.home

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
import ir.velravan.nativeapp.ui.components.DividerLine
import ir.velravan.nativeapp.ui.components.TrackRow
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.detail.PlaySongAction
import ir.velravan.nativeapp.ui.theme.secondary

class SongSeeAllItemContent(private val items: List<Song>, private val controller: AppController, private val songs: List<Song>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            val song = items[i]
        val current = controller.player.current
        // Matching is by id only, so a different Song instance with the same id still counts as
        // current.
        val isCurrent = current?.id == song.id
        TrackRow(
            song = song,
            onClick = remember(controller, song, songs) { PlaySongAction(controller, song, songs) },
            isPlaying = isCurrent,
            trailing = { SongSeeAllTrackContent(controller, song) },
        )
        // The divider is skipped only when i equals the last index of songs.
        if (i != songs.lastIndex) DividerLine()
    }
}

/** Trailing save toggle of a see-all song row. */
@Composable
internal fun SongSeeAllTrackContent(controller: AppController, song: Song) {
    // isSaved is read for both the icon and the tint, so both follow the same saved state; a click
    // on the 22dp icon calls toggleSave.
    Icon(
        if (controller.isSaved(song)) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
        "ذخیره", Modifier.size(22.dp).tvClickable { controller.toggleSave(song) },
        tint = if (controller.isSaved(song)) secondary else Color.White.copy(alpha = 0.42f),
    )
}
