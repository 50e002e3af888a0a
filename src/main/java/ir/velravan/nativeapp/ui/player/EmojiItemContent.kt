/*
 * Draws one emoji tile of a reaction row. The element at an index is cast to EmojiStat and shown
 * as its emoji above its count in Persian digits, inside a 48dp rounded column. An active stat
 * gets a background, border and count colour tinted from the secondary theme colour. Tapping the
 * tile asks the controller to submit that emoji for the song, and taps are disabled while
 * controller.emojiSubmitting is true.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.EmojiStat
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.toPersianDigits
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary

class EmojiItemContent(
    private val items: List<Any?>,
    private val controller: AppController,
    private val song: Song
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the element is not an EmojiStat, so the list given here must hold
        // only emoji stats.
        val stat = items[index] as EmojiStat
        with(scope) {
            // Modifier order matters here. Clipping before background keeps the fill inside the
            // rounded corners. Putting padding last insets only the content, so the clickable area
            // covers the whole tile.
            Column(
                modifier = Modifier
                    .width(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (stat.isActive) secondary.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.05f))
                    .border(
                        1.dp,
                        if (stat.isActive) secondary.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.10f),
                        RoundedCornerShape(14.dp)
                    )
                    .tvClickable(onClick = { controller.submitEmoji(song, stat.emoji) }, enabled = !controller.emojiSubmitting)
                    .padding(horizontal = 0.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stat.emoji, fontSize = 20.sp, maxLines = 1)
                // The count is turned into a decimal string before toPersianDigits, so only its
                // digits are converted; one line at 9sp keeps it under the emoji.
                Text(stat.count.toString().toPersianDigits(), color = if (stat.isActive) secondary else Color.White.copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}
