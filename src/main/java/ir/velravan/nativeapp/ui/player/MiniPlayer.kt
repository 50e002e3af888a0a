/*
 * Draws a one-row bar for the player's current song, with its cover, title and subtitle, plus
 * previous, play/pause, next and save controls, and draws nothing when no song is current. The
 * song, `isPlaying` and the saved state are all read while composing, so the icons show whatever
 * those values hold at that moment. Taps on the bar body call `openFullScreen`, while each control
 * forwards to either `player` or `controller`.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary

/**
 * A compact player bar for the current song; tapping it opens the full-screen player.
 */
@Composable
fun MiniPlayer(controller: AppController) {
    val player = controller.player
    // The early return leaves the composable empty when `current` is null, so the bar takes no
    // space until a song is set.
    val song = player.current ?: return
    // Modifier order matters here: the first padding sits outside the clip and click area as a
    // margin. The last padding comes after `tvClickable`, so the padded edge still responds to
    // taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(primary.copy(alpha = 0.94f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
            .tvClickable { player.openFullScreen() }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `placeholderSeed` gets the song's id, which ties whatever placeholder `NetworkImage`
        // derives from it to that song.
        NetworkImage(
            url = song.coverUrl, contentDescription = song.title,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(7.dp)), size = 7.dp, placeholderSeed = song.id
        )
        // `weight(1f)` gives the text column only the width the fixed-size image and controls
        // leave over, so long text is cut rather than pushing the controls.
        Column(Modifier.weight(1f)) {
            // `softWrap = false` with one line and an ellipsis keeps a long title on a single line
            // ending in "…".
            Text(song.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            Text(song.subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        // Controls run LTR so ◄◄ is back / ►► is forward like a media player.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Going back only happens if `allowPlusRestrictedPlayerAction()` returns true;
                // otherwise the tap does nothing.
                Icon(Icons.Filled.SkipPrevious, "قبلی", Modifier.size(26.dp)
                    .tvClickable { if (controller.allowPlusRestrictedPlayerAction()) player.playPrevious() }
                    .padding(2.dp), tint = Color.White.copy(alpha = 0.8f))
                // The whole 40dp circle is the tap target for toggling play, not just the icon
                // inside it.
                Box(Modifier.size(40.dp).clip(CircleShape).background(secondary).tvClickable { player.togglePlay() },
                    contentAlignment = Alignment.Center) {
                    // The icon follows `isPlaying`, but the content description stays the same in
                    // both states.
                    Icon(if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, "پخش", Modifier.size(21.dp), tint = Color.White)
                }
                // Next calls `playNext` with no check from `controller`, unlike previous.
                Icon(Icons.Filled.SkipNext, "بعدی", Modifier.size(26.dp).tvClickable { player.playNext() }
                    .padding(2.dp), tint = Color.White.copy(alpha = 0.8f))
                // `isSaved` is called once for the icon and again for the tint, so both reflect
                // the same saved state.
                Icon(
                    if (controller.isSaved(song)) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                    "ذخیره", Modifier.size(22.dp).tvClickable { controller.toggleSave(song) },
                    tint = if (controller.isSaved(song)) secondary else Color.White.copy(alpha = 0.7f),
                )
            }
        }
    }
}
