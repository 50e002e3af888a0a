/*
 * Renders one row of a lyrics list for the line at a given index, styled by where that line sits
 * relative to the active line. An instance holds the whole list, the active index and the
 * controller, and invoke is called per index from a lazy list item scope. The active row is scaled
 * up slightly, tinted, drawn in Secondary with a heavier weight and gets an accent bar. Earlier
 * rows stay dimmer than the active one, and later rows are dimmest. Clicking a row passes the
 * controller and that line to LyricSeekAction.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.LyricLine
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.Secondary

/**
 * An activeIndex outside the list, such as -1, leaves every row inactive and none past, so all
 * rows render at the upcoming alpha.
 */
internal class LyricsLineItem(
    private val items: List<LyricLine>,
    private val activeIndex: Int,
    private val controller: AppController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val line = items[index]
        val active = index == activeIndex
        val past = index < activeIndex
        // Arabic-script lines are aligned and laid out right-to-left
        val hasRtl = Regex("[\u0600-\u06ff]").containsMatchIn(line.text)
        // Eases between 0.98 and 1.04 over 300 ms whenever the row gains or loses active state;
        // the State itself is handed to LyricsScaleBlock rather than its current value.
        val scale = animateFloatAsState(
            targetValue = if (active) 1.04f else 0.98f,
            animationSpec = tween(300),
            label = "lyric-scale"
        )

        // Clip comes before background so the tint gets rounded corners, and padding comes after
        // tvClickable so the padded area is part of the click target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer(LyricsScaleBlock(scale))
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (active) Color.White.copy(alpha = 0.05f) else Color.Transparent
                )
                .tvClickable(
                    onClick = LyricSeekAction(controller, line)
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // For Arabic-script lines the bar is placed before the text and otherwise after it
            // (see the branch below the text), so an active row shows exactly one bar.
            if (active && hasRtl) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Secondary)
                )
            }

            // Alpha example with activeIndex 5: index 5 gets 1.0, index 3 gets 0.45, index 7 gets
            // 0.3; weight gives the text all width left after the bar and the 10 dp spacing.
            Text(
                text = line.text,
                modifier = Modifier
                    .weight(1.0f)
                    .alpha(if (active) 1.0f else if (past) 0.45f else 0.3f),
                color = if (active) Secondary else Color.White,
                fontSize = 20.sp,
                fontWeight = if (active) FontWeight.Black else FontWeight.Bold,
                letterSpacing = (-0.5).sp,
                textAlign = if (hasRtl) TextAlign.Right else TextAlign.Left,
                lineHeight = 32.sp,
                style = TextStyle(
                    textDirection = if (hasRtl) TextDirection.ContentOrRtl else TextDirection.ContentOrLtr
                )
            )
            if (active && !hasRtl) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Secondary)
                )
            }
        }
    }
}
