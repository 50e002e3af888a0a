/*
 * Building blocks for the podcast screens: a search field, category and show cards, episode meta
 * text, and two click actions for the episode carousel. The search field holds no state of its
 * own. The caller owns the query, gets every edit through onQueryChange, and clears it through
 * onClear. The category card takes its gradient from the caller, who can pick it from
 * categoryThemes by position. Both carousel actions call controller.playSong with the tapped
 * episode and its whole list. Only the open action goes on to open the full-screen player.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.PodcastCategory
import ir.velravan.nativeapp.data.PodcastShow
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.formatDuration
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/** Gradient pairs the category cards cycle through by position. */
internal val categoryThemes: List<List<Color>> = listOf(
    listOf(Color(0xFF7C3AED), Color(0xFF4C1D95)),
    listOf(Color(0xFF0EA5E9), Color(0xFF075985)),
    listOf(Color(0xFFF97316), Color(0xFF9A3412)),
    listOf(Color(0xFF10B981), Color(0xFF065F46)),
    listOf(Color(0xFFF43F5E), Color(0xFF9F1239)),
)

/** Opens an episode from a carousel card: plays it within its list and shows the full player. */
internal class EpisodeCarouselOpenAction(
    private val controller: AppController,
    private val ep: Song,
    private val episodes: List<Song>
) : () -> Unit {
    // Plays first and then opens the full player, so the full player comes up with this episode
    // already started.
    override fun invoke() {
        // The episodes list goes along with ep, so playback starts from this episode within its
        // own list rather than from the episode alone.
        controller.playSong(ep, episodes)
        controller.player.openFullScreen()
    }
}

/** The carousel card's play button. */
internal class EpisodeCarouselPlayAction(
    private val controller: AppController,
    private val ep: Song,
    private val episodes: List<Song>
) : () -> Unit {
    /**
     * Makes the same playSong call as the open action but never calls openFullScreen, so the
     * current screen stays in front.
     */
    override fun invoke() = controller.playSong(ep, episodes)
}

/** Release date and duration of an episode, whichever are known. */
internal fun episodeMeta(ep: Song): String =
    listOfNotNull(ep.releaseDateLabel?.takeIf { it.isNotBlank() }, formatDuration(ep.duration).takeIf { it.isNotEmpty() })
        .joinToString(" · ")

/**
 * A single-line, rounded search box: a search icon, the text field with a hint under it, and a
 * clear icon that shows only while there is text.
 */
@Composable
fun PodcastSearchField(query: String, onQueryChange: (String) -> Unit, onClear: () -> Unit, hint: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Has no content description and no click handler, so the icon is only decoration.
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = textMain.copy(alpha = 0.5f))
        // Weight 1f gives the field the width left over between the search icon and the optional
        // clear icon.
        Box(Modifier.weight(1f)) {
            // BasicTextField has no placeholder of its own, so the hint is drawn under it in the
            // same Box. It disappears as soon as the query has one character.
            if (query.isEmpty()) Text(hint, color = textMain.copy(alpha = 0.4f), fontSize = 13.sp, maxLines = 1)
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = textMain, fontSize = 13.sp),
                cursorBrush = SolidColor(secondary),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Shown only while there is something to clear. An empty query leaves the row with just
        // the icon and the field.
        if (query.isNotEmpty()) {
            Icon(Icons.Filled.Close, "پاک کردن", Modifier.size(18.dp).tvClickable(onClick = onClear), tint = textMain.copy(alpha = 0.6f))
        }
    }
}

/**
 * A fixed 132×64 dp card filled with the palette as a linear gradient. Its title sits at the
 * bottom-start corner.
 */
@Composable
fun PodcastCategoryCard(category: PodcastCategory, selected: Boolean, palette: List<Color>, onClick: () -> Unit) {
    // Clip comes before background so the gradient takes the rounded corners. Padding comes after
    // tvClickable, so the whole card, padding included, takes the click.
    Box(
        Modifier
            .width(132.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(palette))
            .border(if (selected) 2.dp else 0.dp, if (selected) Color.White else Color.Transparent, RoundedCornerShape(16.dp))
            .tvClickable(onClick = onClick)
            .padding(12.dp),
        contentAlignment = Alignment.BottomStart
    ) {
        // Long titles wrap to a second line and are then cut with an ellipsis.
        Text(category.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A show tile whose cover is a width×width square, with the title and, when known, the artist
 * under it.
 */
@Composable
fun PodcastShowCard(show: PodcastShow, width: Dp, onClick: () -> Unit) {
    Column(
        Modifier.width(width).tvClickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Modifier.size(width) makes the cover square at the card's own width, so the caller's
        // width sets the size of the whole tile.
        NetworkImage(show.coverUrl, show.title, Modifier.size(width), 16.dp, show.id)
        Text(show.title, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null or blank artist name drops the second line entirely rather than leaving an empty
        // gap.
        if (!show.artistName.isNullOrBlank()) {
            Text(show.artistName, color = textMain.copy(alpha = 0.45f), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
