/*
 * Draws one playlist card as a cover image above its title, and hands tap and long press to the
 * caller's lambdas.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.theme.textMain

/** One of the user's playlists: tap opens it, long press asks to delete it. */
@Composable
internal fun MyPlaylistCard(item: PlaylistItem, onClick: () -> Unit, onLongPress: () -> Unit) {
    // The clip comes before the background and combinedClickable, so both the fill and the click
    // area follow the 16dp rounded corners; a long press fires onLongPress instead of onClick.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The cover spans the card's width at a fixed 156dp height, and the title under it wraps
        // to at most two lines, ending in an ellipsis past that.
        NetworkImage(item.coverUrl, item.title, Modifier.fillMaxWidth().height(156.dp), 16.dp, item.id)
        Text(
            item.title,
            color = textMain,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
