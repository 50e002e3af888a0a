/*
 * Renders one card of a lazy horizontal episode list. The card reads its episode from items by
 * index. Both the whole-card click and the play button forward to action objects built from the
 * controller, that episode and the full episodes list. These actions are remembered, so
 * recomposition reuses them instead of allocating new callbacks.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.PlayArrowButton
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

// Card for one episode in the horizontal episode carousel: cover with play button, show name, title and meta line.
internal class EpisodeCarouselItem(
    private val items: List<Song>,
    private val controller: AppController,
    private val episodes: List<Song>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items. It refers to items only,
        // not to episodes, which are passed along whole to the actions.
        val ep = items[index]
        // Keyed on all three inputs, so the open action is rebuilt only when the controller, the
        // episode or the list changes.
        val open = remember(controller, ep, episodes) { EpisodeCarouselOpenAction(controller, ep, episodes) }
        Column(
            modifier = Modifier.width(240.dp).tvClickable { open() },
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().height(148.dp).clip(RoundedCornerShape(16.dp))
            ) {
                NetworkImage(ep.coverUrl, ep.title, Modifier.fillMaxSize(), 16.dp, ep.id)
                // A gradient from transparent to 70% black is drawn over the cover and under the
                // play button, darkening the lower edge where the button sits.
                Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))))
                Box(modifier = Modifier.align(Alignment.BottomStart).padding(10.dp)) {
                    // Kept as a separate remembered action with the same keys as open, so playing
                    // and opening the same episode can behave differently.
                    val play = remember(controller, ep, episodes) { EpisodeCarouselPlayAction(controller, ep, episodes) }
                    PlayArrowButton(size = 40.dp, onClick = play)
                }
            }
            // A null podcastName falls back to an empty string, so this row is still laid out and
            // limited to one line.
            Text(ep.podcastName ?: "", color = secondary.copy(alpha = 0.8f), fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(ep.title, color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2, lineHeight = 18.sp)
            Text(episodeMeta(ep), color = textMain.copy(alpha = 0.4f), fontSize = 11.sp)
        }
    }
}
