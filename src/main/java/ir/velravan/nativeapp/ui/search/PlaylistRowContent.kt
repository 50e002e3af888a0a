/*
 * Draws one search result row from a list of playlist items, with the title and a kind label
 * stacked at the start and a 64dp cover image at the end. A click through tvClickable hands the
 * item's id and title to the controller, and the album flag picks the album detail screen, which
 * also gets the cover URL, or the playlist screen.
 */
package ir.velravan.nativeapp.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable

/**
 * Row content for a lazy list over items; index must be a valid position in items, and album sets
 * both the label and whether the album or the playlist opens.
 */
@Composable
internal fun LazyItemScope.PlaylistRowContent(
        items: List<PlaylistItem>,
        controller: AppController,
        album: Boolean,
        index: Int
) {
        // items[index] throws IndexOutOfBoundsException when index is outside 0 until items.size.
        val item = items[index]
                        // The clip comes before the click modifier and the padding comes after it,
                        // so the 8dp vertical padding lies inside the rounded, clickable area.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .tvClickable { if (album) controller.openAlbumDetail(item.id, item.title, item.coverUrl) else controller.openPlaylist(item.id, true, item.title) }
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the column all width left after the 64dp image and
                            // the 12dp gap, so a long title is cut with an ellipsis instead of
                            // pushing the image out.
                            Column(Modifier.weight(1f)) {
                                // The title is kept to one bold line so every row stays the same
                                // height.
                                Text(
                                    item.title,
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The label is dimmed to 45% white, and since it depends only on
                                // the album flag, every row in one list shows the same label.
                                Text(
                                    if (album) "آلبوم" else "پلی لیست",
                                    color = Color.White.copy(alpha = 0.45f),
                                    fontSize = 11.sp
                                )
                            }
                            NetworkImage(
                                item.coverUrl,
                                item.title,
                                Modifier.size(64.dp),
                                12.dp,
                                item.id
                            )
                        }
}
