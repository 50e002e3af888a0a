/*
 * Renders the element at a lazy-list index as a comment row, drawing it with CommentRow and the
 * shared controller.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.CommentItem

class CommentItemContent(
    private val items: List<Any?>,
    private val controller: AppController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The cast throws if the element is not a CommentItem, null included.
            CommentRow(controller, items[index] as CommentItem)
        }
    }
}
