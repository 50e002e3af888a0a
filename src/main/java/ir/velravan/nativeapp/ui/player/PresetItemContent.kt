/*
 * Draws one equalizer preset chip in a lazy list. It finds its item by index and casts it to
 * AudioEqualizer.Preset. It highlights the chip when that index equals
 * AudioEqualizer.selectedPreset, and a click applies the same index through PresetApplyAction.
 * Item position must therefore match the preset index.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AudioEqualizer
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary

// itemsIndexed content of PresetRow: one preset chip, highlighted when selected
internal class PresetItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // The cast throws ClassCastException if the list holds anything other than Preset values.
        val p = items[index] as AudioEqualizer.Preset
        val sel = AudioEqualizer.selectedPreset == index
        // Clip comes before background so the fill is circular, and padding comes last so the
        // spacing lies inside the clickable, filled area.
        Text(p.name,
            modifier = Modifier
                .clip(CircleShape)
                .background(if (sel) secondary else Color.White.copy(alpha = 0.05f))
                .border(1.dp, if (sel) secondary else Color.White.copy(alpha = 0.07f), CircleShape)
                .tvClickable(onClick = PresetApplyAction(index))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (sel) Color.White else Color.White.copy(alpha = 0.55f),
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
