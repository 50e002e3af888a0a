/*
 * Reports a value for the first press, then one for each move until the pointer lifts.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// VerticalBand drag gesture handler: maps the pointer's vertical position to 0..1 (top = 1)
internal suspend fun AwaitPointerEventScope.verticalBandDrag(onValueChange: (Float) -> Unit) {
    val down = awaitFirstDown()
    // A touch at y = 25 on a band 100 tall gives 0.75, and positions off the band clamp to 0 or 1.
    onValueChange((1f - down.position.y / size.height).coerceIn(0f, 1f))
    drag(down.id) { change ->
        onValueChange((1f - change.position.y / size.height).coerceIn(0f, 1f))
        // Consumed moves are marked as handled for other pointer handlers.
        change.consume()
    }
}
