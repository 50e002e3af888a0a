/*
 * Renders the playlist at index i as a MoodCard, passing a click lambda that hands that playlist
 * to onClick.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.MoodCard

@Composable
internal fun LazyItemScope.MoodsPanelItemContent(
    items: List<PlaylistItem>,
    onClick: (PlaylistItem) -> Unit,
    i: Int,
) {
    val item = items[i]
    // Remembered per callback and item, so recomposition reuses the same lambda.
    val onItemClick = remember(onClick, item) { { onClick(item) } }
    MoodCard(item = item, onClick = onItemClick)
}
