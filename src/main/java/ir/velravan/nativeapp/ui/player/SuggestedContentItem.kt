/*
 * Builds the item content for a lazy list of suggested songs: given an index, it reads that song
 * from items, which must contain the index or the lookup throws, and draws a rounded row of cover,
 * title, subtitle and two icons. The row and each icon get their own tvClickable handler, built
 * from controller and song by SuggestedPlayAction, SuggestedPlayNextAction or
 * SuggestedAddToQueueAction. Each handler is kept in remember keyed on controller and song, so it
 * is rebuilt only when one of them changes.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable

// Row content for one suggested song in the lazy list.
internal fun SuggestedContentItem(
    items: List<Song>,
    controller: AppController,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val song = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .tvClickable(onClick = remember(controller, song) { SuggestedPlayAction(controller, song) })
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover is fixed at 52dp, and the song id is passed as the placeholder seed.
        NetworkImage(song.coverUrl, song.title, Modifier.size(52.dp), size = 10.dp, placeholderSeed = song.id)
        // Weight 1f gives the text whatever width the cover and the two 22dp icons leave, so long
        // titles shrink instead of pushing the icons out.
        Column(Modifier.weight(1f)) {
            Text(song.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // No overflow is set, so a long subtitle is clipped at one line rather than ellipsized
            // like the title.
            Text(song.subtitle, color = Color.White.copy(alpha = 0.45f), fontSize = 10.sp, maxLines = 1)
        }
        // This icon is a separate click target inside the clickable row, with its own remembered
        // handler.
        Icon(Icons.Filled.PlaylistAdd, contentDescription = "بعدی", tint = Color.White.copy(alpha = 0.5f), modifier = Modifier.size(22.dp).tvClickable(onClick = remember(controller, song) { SuggestedPlayNextAction(controller, song) }))
        Icon(Icons.Filled.QueueMusic, contentDescription = "صف", tint = Color.White.copy(alpha = 0.5f), modifier = Modifier.size(22.dp).tvClickable(onClick = remember(controller, song) { SuggestedAddToQueueAction(controller, song) }))
    }
}
