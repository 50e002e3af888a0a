/*
 * Draws the full-screen TV player for the player's current song. A left column shows the title,
 * subtitle and the previous, play/pause and next buttons. A wider right column has a tab strip
 * that picks what the list below it shows. Everything is read from AppController and its player on
 * each recomposition, and every tap calls back into them, so the screen itself holds only the
 * chosen tab. Whenever the current song's id changes, suggestions and comments are requested
 * again, and the Suggested and Comments tabs draw whatever the controller then holds.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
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
import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.toPersianDigits
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain
import ir.velravan.nativeapp.ui.theme.yekan

/** The TV player: transport and the [TvPlayerTab] tabs (queue, lyrics, suggested, comments). */
@Composable
fun TvPlayerScreen(controller: AppController) {
    val player = controller.player
    // With no current song the screen draws nothing at all and starts no effect.
    val song = player.current ?: return
    // Remembered without a key, so the chosen tab stays when the player moves on to another song.
    var tab by remember { mutableStateOf(TvPlayerTab.Queue) }
    // Keyed on the song id, so it runs on first show and again on each song change, but not on
    // recompositions for the same song.
    LaunchedEffect(song.id) {
        controller.loadSuggested(song)
        controller.loadComments(song, false)
    }
    Row(Modifier.fillMaxSize().background(primary).padding(32.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(song.title, color = textMain, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = yekan)
            Text(song.subtitle, color = textMain.copy(alpha = 0.7f), fontSize = 18.sp, fontFamily = yekan)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TvTransportButton(Icons.Filled.SkipPrevious, "قبلی", player::playPrevious)
                // Icon and label are chosen from isPlaying on every recomposition, so they flip as
                // soon as the player's state changes.
                TvTransportButton(if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (player.isPlaying) "توقف" else "پخش", player::togglePlay)
                TvTransportButton(Icons.Filled.SkipNext, "بعدی", player::playNext)
            }
        }
        // Weights 1 and 1.4 split the width left after the padding and the 32dp gap, so this
        // column gets 1.4/2.4 of it, about 58 percent.
        Column(Modifier.weight(1.4f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per tab in declaration order; the chosen one is filled with secondary
                // and drawn in primary, the rest get a faint white fill.
                TvPlayerTab.entries.forEach { entry ->
                    Text(
                        entry.label,
                        color = if (entry == tab) primary else textMain,
                        fontFamily = yekan,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (entry == tab) secondary else Color.White.copy(alpha = 0.08f))
                            .tvClickable { tab = entry }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
            LazyColumn(Modifier.fillMaxWidth().padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when (tab) {
                    TvPlayerTab.Queue -> {
                        // Read once, so the click below hands playSong the same list that was
                        // drawn as its context.
                        val queuedSongs = player.queue
                        // Index and id together keep keys unique when one song sits in the queue
                        // twice; for example, id x at positions 0 and 3 gives keys 0-x and 3-x.
                        itemsIndexed(queuedSongs, key = { index, item -> "$index-${item.id}" }) { index, item ->
                            // Active is decided by position alone, so repeated songs elsewhere in
                            // the queue are not marked; others show a one-based position.
                            val isActive = index == player.currentIndex
                            // Other rows show the position plus one in Persian digits, so index 2
                            // shows 3.
                            val meta = if (isActive) "در حال پخش" else (index + 1).toString().toPersianDigits()
                            TvSongRow(item, isActive, meta) { controller.playSong(item, queuedSongs) }
                        }
                    }
                    // Lyric lines have no key, so the list tracks them by position.
                    TvPlayerTab.Lyrics -> items(song.syncedLyrics) { line ->
                        // White at 0.78 alpha; a 24sp line height over 15sp text.
                        Text(line.text, color = Color.White.copy(alpha = 0.78f), fontSize = 15.sp, fontFamily = yekan, lineHeight = 24.sp)
                    }
                    TvPlayerTab.Suggested -> {
                        val suggestedSongs = controller.suggestedSongs
                        // Suggested rows are never active and show no meta text.
                        items(suggestedSongs, key = { it.id }) { item -> TvSongRow(item, false, null) { controller.playSong(item, suggestedSongs) } }
                    }
                    TvPlayerTab.Comments -> items(controller.playerComments, key = { it.id }) { comment -> TvCommentRow(comment, controller) }
                }
            }
        }
    }
}

@Composable
private fun TvTransportButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit) {
    // A 56dp square clipped with 28dp corners is a circle, and the 12dp padding inside it leaves
    // 32dp for the icon glyph.
    Icon(
        icon,
        contentDescription = label,
        tint = textMain,
        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(28.dp)).background(Color.White.copy(alpha = 0.1f)).tvClickable(onClick = onClick).padding(12.dp),
    )
}

/** One song row of the TV player's lists; [meta] is the position or playing status. */
@Composable
fun TvSongRow(song: Song, active: Boolean, meta: String?, onClick: () -> Unit) {
    // The whole padded row is the click target, because tvClickable comes before the padding in
    // the modifier chain.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (active) secondary.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.05f))
            .tvClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text column take all the width the meta text leaves, and each text is
        // cut to a single line.
        Column(Modifier.weight(1f)) {
            Text(song.title, color = textMain, fontSize = 16.sp, fontFamily = yekan, maxLines = 1)
            Text(song.subtitle, color = textMain.copy(alpha = 0.65f), fontSize = 13.sp, fontFamily = yekan, maxLines = 1)
        }
        // When meta is null, as in the Suggested tab, no meta text is drawn at all.
        meta?.let { Text(it, color = if (active) secondary else textMain.copy(alpha = 0.6f), fontSize = 13.sp, fontFamily = yekan) }
    }
}

/** One comment of the TV player's comments tab. */
@Composable
fun TvCommentRow(comment: CommentItem, controller: AppController) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.05f)).padding(12.dp)) {
        Text(comment.userLabel, color = secondary, fontSize = 13.sp, fontFamily = yekan)
        Text(comment.text, color = textMain, fontSize = 15.sp, fontFamily = yekan)
        // Like and dislike counts share one line in Persian digits, and tapping anywhere on it
        // calls toggleCommentReaction with true.
        Text(
            "👍 ${comment.likeCount.toString().toPersianDigits()}  👎 ${comment.dislikeCount.toString().toPersianDigits()}",
            color = textMain.copy(alpha = 0.6f),
            fontSize = 12.sp,
            modifier = Modifier.tvClickable { controller.toggleCommentReaction(comment, true) },
        )
    }
}
