/*
 * Supplies the thumb and track slots for a Material 3 slider, each a composable that takes a
 * SliderState. The thumb is a fixed 12 dp circle with a 2 dp white border and does not read the
 * state. The track is a 2 dp faint bar with a second bar drawn inside it, and the width of that
 * inner bar follows the slider's value.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ir.velravan.nativeapp.ui.theme.secondary

/** @suppress */
@OptIn(ExperimentalMaterial3Api::class)
internal object PlayerSeekBarParts {
    /** @suppress */
    internal val thumb: @Composable (SliderState) -> Unit = {
                        Box(
                            Modifier
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(secondary)
                                .border(2.dp, Color.White, CircleShape)
                        )
                    }

    /** @suppress */
    internal val track: @Composable (SliderState) -> Unit = { state ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(Color.White.copy(alpha = 0.10f), CircleShape)
                    ) {
                        // fillMaxWidth takes state.coercedValueAsFraction of the outer bar's
                        // width, so a fraction of 0.25 fills a quarter of it and 0 leaves only the
                        // faint bar.
                        Box(
                            Modifier
                                .fillMaxWidth(state.coercedValueAsFraction)
                                .height(2.dp)
                                .background(secondary, CircleShape)
                        )
                    }
                }
}
