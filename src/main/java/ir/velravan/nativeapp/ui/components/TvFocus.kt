/*
 * Defines a composition-local flag for TV mode and a clickable modifier that checks the flag for
 * each element. When TV mode is on, the modifier keeps a remembered focus state for that element.
 * This state drives the element's drawing order, scale, shadow and outline. The flag must be
 * provided further up the tree; otherwise every element falls back to a plain clickable.
 */
package ir.velravan.nativeapp.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ir.velravan.nativeapp.ui.theme.secondary

/**
 * Static local: changing the provided value recomposes the whole subtree below the provider. Its
 * default of false turns TV styling off.
 */
val LocalTvMode = staticCompositionLocalOf { false }

// In TV mode the focused element is raised, scaled and outlined; otherwise a plain clickable.
fun Modifier.tvClickable(
    shape: Shape = RoundedCornerShape(14.dp),
    enabled: Boolean = true,
    onClick: () -> Unit
): Modifier = composed {
    // The composed modifier lets each element read the local and hold its own remembered state.
    if (!LocalTvMode.current) return@composed clickable(enabled = enabled, onClick = onClick)
    var focused by remember { mutableStateOf(false) }
    // This modifier is placed ahead of clickable so it observes the focus of that clickable. The
    // zIndex of 8 makes the enlarged element draw above its siblings.
    onFocusChanged { focused = it.isFocused }
        .zIndex(if (focused) 8f else 0f)
        .graphicsLayer {
            // With this scale, a 100dp element grows to 105.5dp when focused.
            val scale = if (focused) 1.055f else 1f
            scaleX = scale
            scaleY = scale
        }
        .shadow(if (focused) 20.dp else 0.dp, shape, clip = false, ambientColor = secondary, spotColor = secondary)
        .border(if (focused) 2.dp else 0.dp, if (focused) secondary else Color.Transparent, shape)
        .clickable(enabled = enabled, onClick = onClick)
}
