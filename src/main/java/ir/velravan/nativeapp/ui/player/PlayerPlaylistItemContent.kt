/*
 * Produces the per-item lambda for a lazy list of playlist entries. For each index it looks up the
 * PlaylistItem, builds a click action with PlaylistSongClickAction and lays out a rounded, faintly
 * tinted, TV-clickable row with a queue icon and the item's title. The lambda captures items,
 * controller, song and onDismiss when it is created, so every row built from it uses those same
 * values.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary

    // Row content for one playlist entry in the player's playlist sheet.
    public fun PlayerPlaylistItemContent(
        items: List<PlaylistItem>,
        controller: AppController,
        song: Song,
        onDismiss: () -> Unit
    ): @Composable LazyItemScope.(Int) -> Unit {
        // The index comes from the lazy list, and items[index] throws if it falls outside items.
        return { index ->
            val item = items[index]
            // Keyed on controller, item, song and onDismiss, so the click action is rebuilt only
            // when one of them changes and is otherwise reused across recompositions.
            val onClick = remember(controller, item, song, onDismiss) {
                PlaylistSongClickAction(controller, item, song, onDismiss)
            }
            // Modifier order matters: clip comes before background so the tint follows the 12dp
            // corners, and tvClickable comes before padding so the padded area is part of the
            // click target.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.05f))
                    .tvClickable(onClick = onClick)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, so contentDescription is null and accessibility services
                // skip it. The title text carries the meaning.
                Icon(
                    imageVector = Icons.Filled.QueueMusic,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = secondary
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = item.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
