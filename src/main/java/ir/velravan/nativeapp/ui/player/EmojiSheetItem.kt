/*
 * Draws one emoji cell of a lazy grid for a given index, using the emoji list, controller, song
 * and dismiss callback held by the class. Each call looks up the emoji, reuses a remembered
 * EmojiSubmitAction as the click handler, and renders a rounded translucent box whose click is off
 * while controller.emojiSubmitting is true.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.tvClickable

/**
 * One grid cell in the emoji-react sheet: a tappable emoji, disabled while an
 * emoji is being submitted.
 */
class EmojiSheetItem(
    private val items: List<String>,
    private val controller: AppController,
    private val song: Song,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, since List.get throws IndexOutOfBoundsException
        // otherwise.
        val emoji = items[index]
        // Keyed on all four inputs, so one action object survives recompositions and is rebuilt
        // only when one of them changes.
        val onClick = remember(controller, song, emoji, onDismiss) {
            EmojiSubmitAction(controller, song, emoji, onDismiss)
        }
        // The clip and the border share one 12.dp shape, so the fill and the outline follow the
        // same corners.
        Box(
            modifier = Modifier.height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(12.dp))
                .tvClickable(
                    enabled = !controller.emojiSubmitting,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) { Text(emoji, fontSize = 22.sp, maxLines = 1) }
    }
}
