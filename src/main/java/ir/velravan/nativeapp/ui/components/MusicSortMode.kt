/*
 * Defines the sort modes for song lists, maps each mode to the server's sort field and direction,
 * and applies the same order to a list already in memory. MusicSortButton is the trigger, and
 * MusicSortSheet lists the modes, marks the selected one, and reports a pick through onSelect
 * before asking to close. The caller holds the selected mode and passes it back in. apiSortBy and
 * apiOrder together build a server request, while sortSongs reorders songs that are already
 * loaded.
 */
package ir.velravan.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/**
 * Each mode pairs a Persian title with a Persian description; reordering constants changes their
 * ordinals and the default-first position of Velravan.
 */
enum class MusicSortMode(val title: String, val description: String) {
    Velravan("پیشنهادی ملودی باکس", "به ترتیب پیشنهادی ملودی باکس گوش دهید"),
    Newest("اخیرا افزوده شده", "جدیدترین آهنگ های این فهرست را بشنوید"),
    Oldest("قدیمی ترین ها", "قدیمی ترین آهنگ ها را اول ببینید"),
    RecentPopular("محبوب های اخیر (ترندها)", "آهنگ هایی که اخیرا بیشتر شنیده شده اند"),
    MyMostPlayed("بیشتر شنیده شده های من", "به ترتیب آهنگ هایی که بیشتر شنیده اید"),
    Popular("محبوب ترین ها", "به ترتیب محبوب ترین آهنگ های کاربران ملودی باکس"),
    MostLiked("بیشترین لایک", "به ترتیب بیشترین لایک در ملودی باکس"),
}

/** The server's sort field for a mode (the `sortBy` query value). */
fun apiSortBy(mode: MusicSortMode): String = when (mode) {
    MusicSortMode.Velravan -> "velravan"
    // Newest and Oldest share the createdAt field, and only apiOrder tells them apart.
    MusicSortMode.Newest, MusicSortMode.Oldest -> "createdAt"
    MusicSortMode.RecentPopular -> "recentPlayCount"
    MusicSortMode.MyMostPlayed -> "ownPlayCount"
    MusicSortMode.Popular -> "playCount"
    MusicSortMode.MostLiked -> "likesCount"
}

/** The server's sort direction for a mode (the `order` query value); only Oldest ascends. */
fun apiOrder(mode: MusicSortMode): String = if (mode == MusicSortMode.Oldest) "asc" else "desc"

/** The same order on a list already held; Velravan keeps the list's own order. Missing values go last. */
fun sortSongs(list: List<Song>, mode: MusicSortMode): List<Song> = when (mode) {
    MusicSortMode.Velravan -> list
    // compareByDescending reverses the null comparator as well, so nullsFirst here puts missing
    // createdAt values at the end, matching the nullsLast used by Oldest. createdAt is compared as
    // text and is not parsed.
    MusicSortMode.Newest -> list.sortedWith(compareByDescending(nullsFirst<String>()) { it.createdAt })
    MusicSortMode.Oldest -> list.sortedWith(compareBy(nullsLast<String>()) { it.createdAt })
    // Example for the count modes: recentPlayCount values 5, null and 9 sort to 9, 5, null.
    // sortedWith is stable, so songs with equal counts keep their input order.
    MusicSortMode.RecentPopular -> list.sortedWith(compareByDescending(nullsFirst<Int>()) { it.recentPlayCount })
    MusicSortMode.MyMostPlayed -> list.sortedWith(compareByDescending(nullsFirst<Int>()) { it.ownPlayCount })
    MusicSortMode.Popular -> list.sortedWith(compareByDescending(nullsFirst<Int>()) { it.playCount })
    MusicSortMode.MostLiked -> list.sortedWith(compareByDescending(nullsFirst<Int>()) { it.likesCount })
}

@Composable
fun MusicSortButton(onClick: () -> Unit) {
    // Only reports the tap through onClick, and showing the sheet is left to the caller.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(secondary.copy(alpha = 0.12f))
            .tvClickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = null, modifier = Modifier.size(16.dp), tint = secondary)
        Text("مرتب سازی", color = secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// A tap selects the mode and closes the sheet.
@Composable
fun MusicSortSheet(selected: MusicSortMode, onDismiss: () -> Unit, onSelect: (MusicSortMode) -> Unit) {
    // skipPartiallyExpanded opens the sheet at full height with no half-height stop.
    // onDismissRequest fires when the user swipes the sheet down or taps outside it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF181818),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("مرتب سازی", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // One row per mode in declaration order, so reordering the enum reorders this list.
            MusicSortMode.entries.forEach { mode ->
                val isSelected = mode == selected
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isSelected) secondary.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.04f))
                        .border(1.dp, if (isSelected) secondary.copy(alpha = 0.40f) else Color.Transparent, RoundedCornerShape(14.dp))
                        .tvClickable {
                            // onSelect runs first, so the new mode is reported before the caller
                            // is asked to close the sheet.
                            onSelect(mode)
                            onDismiss()
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title and description all the width left over after the
                    // check icon.
                    Column(Modifier.weight(1f)) {
                        Text(mode.title, color = if (isSelected) secondary else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(mode.description, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                    }
                    // Besides its tinted fill and border, only the selected row gets a check mark.
                    if (isSelected) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = secondary)
                }
            }
        }
    }
}
