/*
 * Builds the Compose cards and section header used to show playlists and library categories, and
 * holds two fixed category lists that pair a label, an id string and an icon. Every card follows
 * the same pattern: a rounded clip, a background painted inside that clip, a thin border, then
 * `tvClickable` wired to the caller's `onClick`, so tap handling stays with the caller and the
 * cards keep no state of their own. Poster cards draw a network cover with an optional darkening
 * overlay and title. Library root cards instead derive their gradient and icon from the item's
 * title through the two private helpers at the end. Remix cards use one fixed look whatever their
 * title.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.DiscFull
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain
import kotlin.math.absoluteValue

/**
 * Eleven fixed library entries, each built from a label, an id string and an icon; some pass a
 * fourth `true` argument and the rest leave that parameter at its default. Several entries share
 * an icon, so the icon alone does not identify a category.
 */
internal val staticLibraryCategories = listOf(
    StaticCategory("موسیقی متن بازی، فیلم و سریال", "6a6bb09db172c11a9e275ff0", Icons.Filled.Movie, true),
    StaticCategory("بهترین موسیقی دان ها", "6a6bb32ab172c11a9e275ff9", Icons.Filled.AutoAwesome),
    StaticCategory("پلی لیست بی کلام", "6a6bb5b8b172c11a9e275ffd", Icons.Filled.DiscFull),
    StaticCategory("پلی لیست حماسی", "6a6bb9bdb172c11a9e276000", Icons.Filled.Shield),
    StaticCategory("پلی لیست کلاسیک", "6a6bb9d4b172c11a9e276001", Icons.Filled.Piano),
    StaticCategory("آلبوم کلاسیک", "6a6bba0db172c11a9e276002", Icons.Filled.MusicNote, true),
    StaticCategory("آلبوم بی‌کلام ایرانی", "6a6bba1fb172c11a9e276003", Icons.Filled.MusicNote, true),
    StaticCategory("آلبوم بی‌کلام ترسناک", "6a6bba3bb172c11a9e276004", Icons.Filled.BugReport, true),
    StaticCategory("آلبوم بی‌کلام اکشن", "6a6bba46b172c11a9e276005", Icons.Filled.SportsEsports, true),
    StaticCategory("آلبوم کودک", "6a6bba62b172c11a9e276006", Icons.Filled.AutoAwesome, true),
    StaticCategory("آلبوم بی‌کلام", "6a6bba79b172c11a9e276007", Icons.Filled.MusicNote, true),
)

/**
 * Two fixed remix entries, both with the `DiscFull` icon and no fourth argument.
 */
internal val remixCategories = listOf(
    StaticCategory("ریمیکس فارسی", "6a5688d2154a2315de25f886", Icons.Filled.DiscFull),
    StaticCategory("ریمیکس خارجی", "6a5688e0154a2315de25f887", Icons.Filled.DiscFull),
)


/**
 * Renders a fixed-size poster for one playlist. Because `Box` stacks its children in order, the
 * cover image is painted first and the overlay and title are painted over it.
 */
@Composable
internal fun PlaylistPosterCard(
    item: PlaylistItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 140.dp,
    height: Dp = 168.dp,
    showOverlay: Boolean = true,
) {
    // `Dp.Unspecified` skips the width modifier, so the width comes from the caller's `modifier`,
    // as in `PlaylistGridCard`. The background comes after `clip`, so the gradient is cut to the
    // 16 dp rounded corners; the border uses the same shape so it follows those corners.
    Box(
        modifier = modifier
            .let { if (width != Dp.Unspecified) it.width(width) else it }
            .height(height)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(secondary.copy(alpha = 0.30f), Color(0xFF333333))))
            .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
            .tvClickable(onClick = onClick)
    ) {
        // The image fills the whole card and is keyed to the item's `coverUrl`, `title` and `id`.
        NetworkImage(
            url = item.coverUrl,
            contentDescription = item.title,
            modifier = Modifier.fillMaxSize(),
            size = 16.dp,
            placeholderSeed = item.id,
        )
        // With `showOverlay` false, only the cover is drawn and the title is not shown at all.
        if (showOverlay) {
            // The gradient runs from transparent at the top to 0.82 black at the bottom, which
            // darkens the area behind the white title.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.20f), Color.Black.copy(alpha = 0.82f))))
            )
            // The title sits at the bottom-start corner, padded 10 dp on every side, and is cut
            // with an ellipsis after two lines.
            Text(
                item.title,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * Reuses the poster card with `fillMaxWidth` and an unspecified width, so the card stretches to
 * whatever width its grid cell gives it, at a fixed height of 156 dp.
 */
@Composable
internal fun PlaylistGridCard(item: PlaylistItem, showOverlay: Boolean = true, onClick: () -> Unit) {
    PlaylistPosterCard(item, onClick, modifier = Modifier.fillMaxWidth(), width = Dp.Unspecified, height = 156.dp, showOverlay = showOverlay)
}

/**
 * Renders a 124 dp tall tile whose colours and icon depend only on the title and `index`.
 * `String.hashCode` is stable for the same text, so the same title at the same index always gets
 * the same gradient.
 */
@Composable
internal fun LibraryRootCard(
    item: PlaylistItem,
    onClick: () -> Unit,
    index: Int = 0,
) {
    // `index` shifts the palette choice, so neighbouring tiles can get different gradients even
    // when their title hashes pick the same palette.
    val theme = rootTheme(item.title, index)
    // The 14 dp padding is applied last, so it insets only the content; the gradient and border
    // still cover the full card. `SpaceBetween` puts the icon badge at the top and the title at
    // the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(124.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(theme))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
            .tvClickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Color.White.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is chosen by keywords in the title; see `rootIcon`.
            Icon(rootIcon(item.title), contentDescription = null, modifier = Modifier.size(19.dp), tint = Color.White)
        }
        Text(
            item.title,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Renders a compact 78 dp row with an icon badge and a caller-supplied title and icon, independent
 * of any `PlaylistItem`.
 */
@Composable
internal fun LibrarySmallCard(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .tvClickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(secondary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = secondary)
        }
        // `weight(1f)` gives the text all the width left after the 28 dp badge and the 8 dp gap.
        // The smaller 11 sp size allows up to three lines before the ellipsis.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = textMain,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
}

/**
 * Draws the same magenta-to-violet card for every remix category; only the title text changes.
 */
@Composable
internal fun RemixCategoryCard(
    title: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(124.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFD946EF).copy(alpha = 0.55f),
                        Color(0xFF8B5CF6).copy(alpha = 0.32f),
                        Color(0xFF4A044E).copy(alpha = 0.75f)
                    )
                )
            )
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
            .tvClickable(onClick = onClick)
    ) {
        // This 2 dp accent strip is declared before the `Column`, so it is painted under the
        // content and sits along the top edge of the card.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(2.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFFF0ABFC).copy(alpha = 0.6f), Color(0xFFA78BFA).copy(alpha = 0.2f))
                    )
                )
        )
        Column(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Box(
                Modifier.size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFD946EF).copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is always `DiscFull` and does not depend on `title`.
                Icon(
                    Icons.Filled.DiscFull,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFFAE8FF),
                )
            }
            // `TextAlign.Right` pins the text to the physical right edge in both left-to-right and
            // right-to-left layouts, unlike `TextAlign.End`, which follows the layout direction.
            Text(
                title,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Right,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * Lays out a header row from one required title and icon plus three optional parts. Each optional
 * part is simply left out when it is null.
 */
@Composable
internal fun LibrarySectionHeader(
    title: String,
    icon: ImageVector,
    subtitle: String? = null,
    count: Int? = null,
    onShowAll: (() -> Unit)? = null,
) {
    // `Alignment.Top` keeps the icon badge level with the title line even when a subtitle makes
    // the text column taller.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(secondary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = secondary)
        }
        // `weight(1f)` lets the text column take the spare width, which pushes the show-all pill
        // to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    color = textMain,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // Any non-null count is shown, including zero, which renders as a "0" badge.
                if (count != null) {
                    Text(
                        count.toString(),
                        color = Color(0xFFB7B7B7),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.06f))
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
            if (subtitle != null) {
                Spacer(Modifier.height(3.dp))
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        // The pill appears only when a show-all callback is given. `RoundedCornerShape(50)` means
        // 50 percent corners, which gives the pill its fully rounded ends.
        if (onShowAll != null) {
            Text(
                "نمایش همه",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .border(1.dp, secondary.copy(alpha = 0.30f), RoundedCornerShape(50))
                    .tvClickable(onClick = onShowAll)
                    .padding(horizontal = 9.dp, vertical = 5.dp),
                color = secondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Returns the first branch that matches, so order decides ties; for example, a title containing
 * both "Country" and "Genre" gets `Public`. Matching is by substring, so "Genres" still hits the
 * "Genre" branch. A title that matches nothing falls back to `Explore`.
 */
private fun rootIcon(title: String): ImageVector = when {
    title.contains("Country", ignoreCase = true) -> Icons.Filled.Public
    title.contains("Genre", ignoreCase = true) || title.contains("سبک", ignoreCase = true) -> Icons.Filled.MusicNote
    title.contains("Mood", ignoreCase = true) || title.contains("مود", ignoreCase = true) -> Icons.Filled.AutoAwesome
    title.contains("This Is", ignoreCase = true) || title.contains("خوانند", ignoreCase = true) -> Icons.Filled.List
    title.contains("محلی", ignoreCase = true) -> Icons.Filled.Flag
    else -> Icons.Filled.Explore
}

// Picks a gradient from the title's hash, shifted by the card's index.
private fun rootTheme(title: String, index: Int): List<Color> {
    // Six two-colour palettes; each one becomes a linear gradient in `LibraryRootCard`.
    val palettes = listOf(
        listOf(Color(0xFFF97316), Color(0xFF7C2D12)),
        listOf(Color(0xFF0EA5E9), Color(0xFF1E3A8A)),
        listOf(Color(0xFF8B5CF6), Color(0xFF4C1D95)),
        listOf(Color(0xFF10B981), Color(0xFF064E3B)),
        listOf(Color(0xFFF43F5E), Color(0xFF7F1D1D)),
        listOf(Color(0xFFF59E0B), Color(0xFF78350F)),
    )
    // The index is the absolute hash plus `index`, taken modulo 6. For example, if the absolute
    // hash were 13 and `index` were 2, (13 + 2) % 6 = 3, which picks the fourth palette. The tile
    // at `index` 3 with the same hash would get the fifth.
    return palettes[(title.hashCode().absoluteValue + index) % palettes.size]
}
