/*
 * Turns a lazy-list index into a comment card, passing the play callback through; the
 * LazyItemScope argument is not read.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.Song

// Renders one comment card of the lazy list.
class CommentsItemsContent(
    private val items: List<CommentItem>,
    private val onPlayMusic: (Song) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        CommentCard(item, onPlayMusic)
    }
}
