/*
 * Renders one carousel cell as a 136dp-wide PodcastShowCard for the show at the given index; a
 * click opens that show by its id through the controller.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PodcastShow

internal class ShowCarouselItem(
    private val items: List<PodcastShow>,
    private val controller: AppController,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items.
        val show = items[index]
        PodcastShowCard(
            show,
            width = 136.dp,
            onClick = { controller.openPodcast(show.id) },
        )
    }
}
