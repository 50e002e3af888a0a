/*
 * Draws one ranked row of a lazy trending see-all list: a rank number, the cover image, the title
 * and subtitle, and a play icon, all inside one rounded clickable row. Clicking anywhere on the
 * row runs TrendingSongPlayAction for that song. The title is tinted while the player's current
 * song has the same id.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.toPersianNumber
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary

class TrendingSeeAllItemContent(private val items: List<Song>, private val controller: AppController) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            val song = items[i]
        // remember keeps one action per controller and song pair, so recomposition does not hand
        // tvClickable a new lambda each time.
        val onClick = remember(controller, song) { TrendingSongPlayAction(controller, song) }
        // clip comes before tvClickable, so the click area and its visuals follow the 14dp rounded
        // corners; padding comes after, so the padding sits inside the clickable area.
        val rowModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .tvClickable(onClick = onClick)
            .padding(vertical = 8.dp)
        Row(
            rowModifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
                // Ranks start at 1 and are shown with toPersianNumber. Only the first three rows
                // (i from 0 to 2) are tinted secondary, so i = 3 shows rank 4 in dimmed white.
                Text(
                    text = (i + 1).toPersianNumber(),
                    modifier = Modifier.width(30.dp),
                    color = if (i < 3) secondary else Color.White.copy(alpha = 0.35f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                NetworkImage(
                    url = song.coverUrl,
                    contentDescription = song.title,
                    modifier = Modifier.size(64.dp),
                    size = 14.dp,
                    placeholderSeed = song.id
                )
                // weight(1f) gives the text column whatever width is left after the 30dp rank, the
                // 64dp cover, the 24dp icon and the 12dp gaps, which keeps the icon at the row's
                // end.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Title and subtitle are both cut to one line, but only the title adds an
                    // ellipsis.
                    Text(
                        song.title,
                        color = if (controller.player.current?.id == song.id) secondary else Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        song.subtitle,
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            // The play icon is decorative and has no content description; the whole row handles
            // the click.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = secondary
            )
            }
    }
}
