/*
 * Splits an artist's songs into originals and remixes and draws the chip row that picks between
 * them. ArtistSongFilterRow shows one chip per filter constant and reports a tap through onSelect.
 * It holds no state of its own, so the caller keeps the selected filter, passes it back in, and
 * runs filterArtistSongs with it to get the visible list.
 */
package ir.velravan.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary

enum class ArtistSongFilter(val label: String) {
    All("همه اهنگ ها"),
    Original("اهنگ های اصلی"),
    Remix("ریمیکس ها"),
}

/** Remixes are the songs whose versionType is "remix"; every other song counts as an original. */
fun filterArtistSongs(items: List<Song>, filter: ArtistSongFilter): List<Song> = when (filter) {
    // All returns the given list itself, not a filtered copy.
    ArtistSongFilter.All -> items
    // Original and Remix use the same case-insensitive test, so they split the list with no
    // overlap. A song with versionType "Remix" or "REMIX" lands only in Remix, and a song with any
    // other value lands only in Original.
    ArtistSongFilter.Original -> items.filterNot { it.versionType.equals("remix", ignoreCase = true) }
    ArtistSongFilter.Remix -> items.filter { it.versionType.equals("remix", ignoreCase = true) }
}

@Composable
fun ArtistSongFilterRow(selected: ArtistSongFilter, onSelect: (ArtistSongFilter) -> Unit) {
    // The row scrolls sideways, so chips wider than the screen can still be reached.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips appear in the enum's declaration order.
        ArtistSongFilter.entries.forEach { filter ->
            val isSelected = filter == selected
            // The selected chip gets a solid secondary fill and border with primary text, and the
            // others get a faint white fill, border and text.
            Text(
                filter.label,
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (isSelected) secondary else Color.White.copy(alpha = 0.06f))
                    .border(1.dp, if (isSelected) secondary else Color.White.copy(alpha = 0.10f), RoundedCornerShape(50))
                    .tvClickable(shape = RoundedCornerShape(50)) { onSelect(filter) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (isSelected) primary else Color.White.copy(alpha = 0.75f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
