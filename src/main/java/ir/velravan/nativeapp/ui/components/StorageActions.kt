/*
 * Shows a full-width row of two equal-width buttons, one for clearing caches and one for clearing
 * downloads, each of which calls the callback it is given. Both buttons are built by the private
 * button composable. That composable fades a disabled button and routes clicks through
 * tvClickable, so TV focus styling applies to these buttons too. The caller owns the two enabled
 * flags and the click handlers, and this code keeps no state of its own.
 */
package ir.velravan.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.ui.theme.yekan

@Composable
fun StorageClearActions(
    onClearCache: () -> Unit,
    onClearDownloads: () -> Unit,
    modifier: Modifier = Modifier,
    cacheEnabled: Boolean = true,
    downloadsEnabled: Boolean = true
) {
    // Each button takes weight(1f), so the two buttons split the width left after the 8dp gap
    // equally; for example, a 400dp row gives each button 196dp.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The cache button is tinted with 62% white, and the downloads button uses a separate
        // fixed colour, so the two actions look different from each other.
        StorageActionButton(
            "پاک کردن همه کش‌ها",
            Icons.Filled.DeleteSweep,
            Color.White.copy(0.62f),
            cacheEnabled,
            onClearCache,
            Modifier.weight(1f)
        )
        StorageActionButton(
            "پاک کردن همه دانلودها",
            Icons.Filled.Delete,
            Color(0xFFF87171),
            downloadsEnabled,
            onClearDownloads,
            Modifier.weight(1f)
        )
    }
}

@Composable
private fun StorageActionButton(
    text: String,
    icon: ImageVector,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Alpha comes first in the chain, so a disabled button fades as a whole, border included, to
    // 0.42. Clipping comes before the background so the fill is rounded. The click handler comes
    // before the padding, so the full 42dp-high box responds to clicks and focus.
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.42f)
            .height(42.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(Color.White.copy(0.045f))
            .border(1.dp, Color.White.copy(0.08f), RoundedCornerShape(13.dp))
            .tvClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The content description is null because the text label next to the icon already names
        // the action.
        Icon(icon, null, Modifier.size(15.dp), tint = color)
        Spacer(Modifier.width(5.dp))
        // With softWrap off and maxLines 1, the label stays on one line even when the weighted
        // width is narrow.
        Text(
            text,
            color = color,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = yekan,
            softWrap = false,
            maxLines = 1
        )
    }
}
