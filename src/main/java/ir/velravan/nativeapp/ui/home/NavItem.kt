/*
 * Defines the navigation entries and draws them as a bottom bar. A fixed list pairs each MainTab
 * with a Persian label and an icon. BottomNav walks that list in order, lays each entry out as an
 * equal-width column and calls onSelect with the entry's tab when it is clicked. An entry looks
 * active only when its tab equals the selected argument, so the caller owns the selection state.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.MainTab
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary900
import ir.velravan.nativeapp.ui.theme.secondary

/** Navigation entry: the tab it opens, its label and its icon. */
internal data class NavItem(
    val tab: MainTab,
    val label: String,
    val icon: ImageVector,
)

/** The five tabs, in the order the TV rail lists them. */
private val navItems = listOf(
    NavItem(MainTab.Home, "خانه", Icons.Filled.Home),
    NavItem(MainTab.Search, "جست\u200cوجو", Icons.Filled.Search),
    NavItem(MainTab.Podcasts, "پادکست", Icons.Filled.Mic),
    NavItem(MainTab.Playlists, "پلی\u200cلیست", Icons.Filled.QueueMusic),
    NavItem(MainTab.Account, "حساب", Icons.Filled.PersonOutline),
)

/** Phone bottom bar; the selected tab is drawn in the accent colour. */
@Composable
fun BottomNav(selected: MainTab, onSelect: (MainTab) -> Unit) {
    /**
     * The insets padding comes after the background, so the bar's colour extends under the system
     * navigation bar while the entries stay above it.
     */
    Row(
        Modifier.fillMaxWidth().background(primary900).windowInsetsPadding(WindowInsets.navigationBars).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navItems.forEach { item ->
            val active = item.tab == selected
            // weight(1f) splits the row evenly, giving each of the five entries a fifth.
            // tvClickable is applied before the vertical padding, so that padding lies inside the
            // clickable area.
            Column(
                Modifier.weight(1f).tvClickable { onSelect(item.tab) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Inactive entries use white at 55% alpha. The label doubles as the icon's content
                // description.
                Icon(item.icon, item.label, Modifier.size(22.dp), tint = if (active) secondary else Color.White.copy(alpha = 0.55f))
                // The active entry's label is bolded as well as recoloured.
                Text(item.label, color = if (active) secondary else Color.White.copy(alpha = 0.55f), fontSize = 10.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}
