/*
 * Renders one album tile for an artist page as a 140dp-wide clickable column with the cover image
 * above a bold single-line title. Clicking runs an ArtistDetailAlbumOpenAction built from the
 * controller and the album at index.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.ArtistDetail
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable

/**
 * Item content for the artist's album row. index picks from items, so it must be below
 * items.size or the lookup throws.
 */
@Composable
internal fun ArtistDetailAlbumCell(
    items: List<PlaylistItem>,
    controller: AppController,
    artist: ArtistDetail,
    index: Int,
) {
        // This one item drives the click handler, the image URL and seed, and the title, so all
        // three always describe the same album.
        val item = items[index]
        Column(
            modifier = Modifier
                .width(140.dp)
                .tvClickable(
                    onClick = remember(controller, item) {
                        // The handler is remembered per controller and item, so recomposing with
                        // the same pair reuses one instance instead of allocating a new one. A
                        // different album landing at this index yields a fresh handler.
                        ArtistDetailAlbumOpenAction(
                            controller,
                            item,
                        )
                    },
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Albums without their own cover fall back to the artist's cover
            NetworkImage(
                url = item.coverUrl ?: artist.coverUrl,
                contentDescription = item.title,
                modifier = Modifier.size(140.dp),
                size = 24.dp,
                placeholderSeed = item.id,
            )
            // The title is clipped to one line with an ellipsis. fillMaxWidth stretches it to the
            // column's 140dp, so TextAlign.Center centres it under the cover even though the
            // column aligns children to the start.
            Text(
                item.title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
}
