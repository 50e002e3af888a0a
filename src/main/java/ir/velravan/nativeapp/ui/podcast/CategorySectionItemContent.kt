/*
 * Draws one category card for a lazy-list index, marking it selected when its id equals selectedId
 * and passing clicks to onSelect.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.velravan.nativeapp.data.PodcastCategory

internal class CategorySectionItemContent(
    private val items: List<PodcastCategory>,
    private val selectedId: String?,
    private val onSelect: (PodcastCategory) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        PodcastCategoryCard(
            category = category,
            selected = category.id == selectedId,
            palette = categoryThemes[index % categoryThemes.size],
            onClick = { onSelect(category) }
        )
    }
}
