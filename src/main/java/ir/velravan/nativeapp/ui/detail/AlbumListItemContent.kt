/*
 * Renders one row of an album grid. The inner list at `index` becomes a full-width row of equally
 * weighted album cards, each with a 156dp cover and a title of up to two lines. Clicking a card
 * calls the controller's album-detail opener with that album's id, title and cover URL. `index`
 * must be within the bounds of `items`, or the lookup throws.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.textMain

@Composable
internal fun AlbumListItemContent(
    items: List<List<PlaylistItem>>,
    controller: AppController,
    index: Int,
) {
        // A row may hold any number of albums. An empty row draws an empty Row, because the spacer
        // below is added only when the size is one.
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card has weight 1, so n albums share the width minus (n − 1) × 12dp equally.
            // For example, a 300dp row with two albums gives each card 144dp.
            row.forEach { album ->
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .tvClickable { controller.openAlbumDetail(album.id, album.title, album.coverUrl) },
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The arguments are positional and depend on NetworkImage's parameter order.
                    // The 16dp value equals the card's clip radius.
                    NetworkImage(
                        album.coverUrl,
                        album.title,
                        Modifier.fillMaxWidth().height(156.dp),
                        16.dp,
                        album.id,
                    )
                    Text(
                        album.title,
                        color = textMain,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Keep a lone album at half width
            if (row.size == 1) {
                // The spacer has the same weight as the single card. The card therefore gets half
                // of the width minus the 12dp gap, as it would beside a second album.
                Spacer(Modifier.weight(1f))
            }
        }
}
