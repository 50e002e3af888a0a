/*
 * Draws one row of an artist's album grid from a list that is already split into rows. The row at
 * the given index is laid out horizontally, with each album weighted equally. Each album shows a
 * cover image above a centred title. Tapping an album calls openAlbumDetail with that album's id,
 * title and cover URL.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable

@Composable
internal fun ArtistAlbumsItemContent(
    items: List<List<PlaylistItem>>,
    controller: AppController,
    index: Int,
) {
        // Index must lie within items, because List.get throws on an out-of-range index rather
        // than drawing an empty row.
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each album gets weight 1, so a two-album row splits the width evenly after the 12dp
            // gap.
            row.forEach { item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .tvClickable { controller.openAlbumDetail(item.id, item.title, item.coverUrl) },
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The fixed 156dp height keeps covers in a row the same size whatever the
                    // image, and the album id goes in as placeholderSeed.
                    NetworkImage(
                        url = item.coverUrl,
                        contentDescription = item.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(156.dp),
                        size = 16.dp,
                        placeholderSeed = item.id,
                    )
                    // Capped at two lines with an ellipsis, so a long title cannot grow its column
                    // without bound.
                    Text(
                        text = item.title,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // Keeps a lone album at half width on the last row
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
}
