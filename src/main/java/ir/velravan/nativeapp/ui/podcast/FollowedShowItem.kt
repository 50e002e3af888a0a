/*
 * Renders one followed podcast show as a cell in a lazy list. The class holds the show list and
 * the controller. Its LazyItemScope invoke extension looks up the show by index and lays out a
 * 104dp-wide centred column: cover image, title, and an optional artist name. A click on the
 * column goes through tvClickable with a FollowedShowOpenAction built from the controller and that
 * show.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PodcastShow
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.textMain

internal class FollowedShowItem(
    private val items: List<PodcastShow>,
    private val controller: AppController,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Indexing is unchecked, so an index outside items throws, and the list's item count must
        // match items.size.
        val show = items[index]
        Column(
            Modifier.width(104.dp).tvClickable(onClick = FollowedShowOpenAction(controller, show)),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The cover is square and fills the column's full 104dp width.
            NetworkImage(show.coverUrl, show.title, Modifier.size(104.dp), placeholderSeed = show.id)
            // The title stays on one centred line and is ellipsized when it is wider than the
            // cell.
            Text(
                show.title,
                color = textMain.copy(alpha = 0.8f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
            // A null, empty or whitespace-only artist name drops this line entirely instead of
            // leaving a blank row.
            if (!show.artistName.isNullOrBlank()) {
                Text(
                    show.artistName,
                    color = textMain.copy(alpha = 0.4f),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
