/*
 * Shared Jetpack Compose building blocks for the app's screens: rounded shapes, Persian-digit
 * number and duration formatting, image tiles with seeded color placeholders, media cards, track
 * rows, headers, footers and a login overlay. Domain items (Song, PlaylistItem, ArtistItem) pass
 * through thin wrappers into MediaCard or TrackRow, which draw covers with NetworkImage. When a
 * cover URL is missing, NetworkImage falls back to a color from placeholderColor and a single
 * letter. Interactive pieces get their click handling from tvClickable, and CollectionHeader reads
 * LocalTvMode to hide its link. The functions hold no state of their own beyond one remembered
 * interaction source, and every color comes from the theme values or inline constants.
 */
package ir.velravan.nativeapp.ui.components

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.theme.neutral500
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.primary900
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/**
 * Corner shape shared by cards. Callers clip and border with this same instance so the border
 * follows the clipped outline; changing it restyles every card, including MediaCard covers,
 * ArtistMediaCard, MoodCard and TvSeeAllCard.
 */
val CardShape = RoundedCornerShape(16.dp)

/**
 * Larger corner shape used by HomePanel and the LoginRequiredGate dialog card, both for clipping
 * and for their borders.
 */
val PanelShape = RoundedCornerShape(24.dp)

/**
 * Palette indexed by placeholderColor. Reordering, adding or removing entries changes which color
 * every existing seed maps to, because the index is taken modulo the list size.
 */
private val placeholderColors = listOf(
    Color(0xFF3A2A24),
    Color(0xFF24303A),
    Color(0xFF2E243A),
    Color(0xFF3A3124),
    Color(0xFF243A30),
)

// Renders the number with Persian digits.
fun PersianNumber(value: Int): String = value.toString().map { ch ->
    if (ch.isDigit()) "۰۱۲۳۴۵۶۷۸۹"[ch - '0'] else ch
}.joinToString("")

/**
 * Formats a length in seconds as minutes:seconds in Persian digits, without an hours field, so
 * 3725 seconds becomes 62:05. Zero or negative input gives an empty string, and callers such as
 * TrackRow check duration > 0 themselves before calling.
 */
fun formatDuration(seconds: Int): String {
    if (seconds <= 0) return ""
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    // Seconds are padded while still an ASCII string and only then mapped to Persian digits. This
    // mapping is done inline because PersianNumber takes an Int and would drop the leading zero.
    // For example, 125 gives minutes 2 and remainder 5, which pads to "05" and renders as 2:05 in
    // Persian digits.
    val paddedSeconds = remainingSeconds.toString().padStart(2, '0').map { ch ->
        if (ch.isDigit()) "۰۱۲۳۴۵۶۷۸۹"[ch - '0'] else ch
    }.joinToString("")
    return "${PersianNumber(minutes)}:$paddedSeconds"
}

// Picks a stable background color for the given seed.
fun placeholderColor(seed: String): Color {
    // Empty seeds skip hashing and always get the first palette entry.
    if (seed.isEmpty()) return placeholderColors.first()
    // Masking with Int.MAX_VALUE clears the sign bit, so negative hash codes still give a valid
    // index, including Int.MIN_VALUE, where abs would stay negative. For example, a hash of -7
    // masks to 2147483641, and modulo 5 gives index 1. String.hashCode depends only on the
    // characters, so a seed keeps the same color across runs.
    val index = (seed.hashCode() and Int.MAX_VALUE) % placeholderColors.size
    return placeholderColors[index]
}

/**
 * Rounded tile that shows a remote image, or a colored letter tile when there is no URL. The size
 * parameter is only the corner radius; the tile's dimensions come entirely from the caller's
 * modifier.
 */
@Composable
fun NetworkImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    placeholderSeed: String = "",
) {
    val context = LocalContext.current
    // The color seed falls back to the URL when no placeholder seed is given, so the same cover
    // URL always gets the same backing color.
    val seed = placeholderSeed.ifBlank { url.orEmpty() }
    // The clip comes before the background, so the seeded color is drawn with rounded corners,
    // beneath the image.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(size))
            .background(placeholderColor(seed)),
        contentAlignment = Alignment.Center,
    ) {
        // Null, empty and whitespace-only URLs all take the letter branch, so no image request is
        // made for them.
        if (!url.isNullOrBlank()) {
            // The request uses a 220 ms crossfade, and Crop scaling fills the whole tile, cutting
            // off overflow instead of letterboxing.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(220)
                    .build(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The letter comes from placeholderSeed, not from the URL-derived seed, so a blank
            // seed shows the music note even when the color came from the URL. Callers usually
            // pass an id here, so the letter is the id's first character.
            Text(
                text = placeholderSeed.trim().take(1).ifBlank { "♪" },
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Full-width section heading, right-aligned for right-to-left text.
 */
@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier.fillMaxWidth(),
        color = secondary,
        fontSize = 20.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Right,
    )
}

/**
 * Decorative icon inside a tinted, rounded square. The icon has no content description, so callers
 * that need one for accessibility must label the surrounding element. EmptyState reuses it with a
 * larger size.
 */
@Composable
fun IconBadge(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    iconSize: Dp = 17.dp,
    containerColor: Color = secondary.copy(alpha = 0.14f),
    tint: Color = secondary,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(11.dp))
            .background(containerColor),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}

/**
 * The whole row, label and arrow together, is one click target through tvClickable. The
 * left-pointing arrow suits right-to-left reading.
 */
@Composable
fun SeeAllLink(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.tvClickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "نمایش همه",
            color = textMain.copy(alpha = 0.40f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )
        Icon(
            imageVector = Icons.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = textMain.copy(alpha = 0.40f),
        )
    }
}

/**
 * Header row for a collection. The title group takes all leftover width, so the optional link sits
 * at the end and a long title is cut to one line with an ellipsis instead of pushing the link
 * off-screen.
 */
@Composable
fun CollectionHeader(title: String, icon: ImageVector?, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) IconBadge(icon = icon)
            Text(
                text = title,
                color = secondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The link appears only when a handler is given and LocalTvMode.current is false, so in TV
        // mode this header never shows a link.
        if (onClick != null && !LocalTvMode.current) {
            SeeAllLink(onClick = onClick)
        }
    }
}

/**
 * Framed panel with an icon, title, optional subtitle and caller content below. Modifier order
 * matters: the clip before the background keeps the gradient inside the rounded shape, the border
 * is drawn on the same shape, and the final padding insets everything inside the border.
 */
@Composable
fun HomePanel(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Three-stop gradient, from faint white through transparent to a translucent primary900.
    // linearGradient with no offsets runs corner to corner across the panel.
    val brush = Brush.linearGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.06f),
            Color.Transparent,
            primary900.copy(alpha = 0.55f),
        ),
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(PanelShape)
            .background(brush)
            .border(1.dp, Color.White.copy(alpha = 0.10f), PanelShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(secondary.copy(alpha = 0.15f))
                    .border(1.dp, secondary.copy(alpha = 0.20f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, modifier = Modifier.size(23.dp), tint = secondary)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    text = title,
                    color = secondary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // A blank subtitle drops both the text and its 3dp spacer, so the title sits alone
                // beside the icon.
                if (!subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = subtitle,
                        color = textMain.copy(alpha = 0.55f),
                        fontSize = 12.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
        }
        // Caller content is laid out under the header, with the Column's 16dp spacing between
        // them.
        content()
    }
}

/**
 * Fixed-size 152x200 card that ends a horizontal row as its see-all entry. Its title defaults to
 * the same label as SeeAllLink.
 */
@Composable
fun TvSeeAllCard(title: String = "نمایش همه", onClick: () -> Unit) {
    val brush = Brush.linearGradient(
        colors = listOf(
            secondary.copy(alpha = 0.17f),
            Color(0xFF141714),
        ),
    )
    Column(
        modifier = Modifier
            .width(152.dp)
            .height(200.dp)
            .clip(CardShape)
            .background(brush)
            .border(1.dp, secondary.copy(alpha = 0.36f), CardShape)
            .tvClickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(secondary.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = secondary,
            )
        }
        Spacer(Modifier.height(9.dp))
        Text(
            text = title,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Square cover with one or two centered lines below it. With a null onClick, no click modifier is
 * added at all, so the card is display-only. The width parameter sets both the column width and
 * the cover's height and width.
 */
@Composable
fun MediaCard(
    title: String,
    subtitle: String?,
    coverUrl: String?,
    id: String,
    modifier: Modifier = Modifier,
    width: Dp = 144.dp,
    onClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .width(width)
            .then(if (onClick != null) Modifier.tvClickable(onClick = onClick) else Modifier),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The placeholder seed is the id, or the title when the id is blank, so a card without a
        // cover still gets a stable color and letter.
        NetworkImage(
            url = coverUrl,
            contentDescription = title,
            modifier = Modifier
                .width(width)
                .height(width)
                .border(1.dp, Color.White.copy(alpha = 0.08f), CardShape),
            placeholderSeed = id.ifBlank { title },
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = textMain,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Blank or null subtitles drop the second line entirely instead of leaving an empty
            // gap.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = textMain.copy(alpha = 0.70f),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun SongMediaCard(song: Song, onClick: (() -> Unit)? = null) {
    // Positional arguments rely on MediaCard's order: title, subtitle, coverUrl, id.
    MediaCard(song.title, song.subtitle, song.coverUrl, song.id, onClick = onClick)
}

@Composable
fun PlaylistMediaCard(item: PlaylistItem, onClick: (() -> Unit)? = null) {
    MediaCard(
        title = item.title,
        subtitle = item.playCount?.let { "${PersianNumber(it)} پخش" },
        coverUrl = item.coverUrl,
        id = item.id,
        onClick = onClick,
    )
}

/**
 * Artist counterpart of MediaCard with a fixed 140dp width and only a name line. It seeds the
 * placeholder with artist.id alone, so a blank id falls back to the URL for color and to the music
 * note for the letter.
 */
@Composable
fun ArtistMediaCard(artist: ArtistItem, onClick: (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .width(140.dp)
            .then(if (onClick != null) Modifier.tvClickable(onClick = onClick) else Modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NetworkImage(
            url = artist.coverUrl,
            contentDescription = artist.name,
            modifier = Modifier
                .width(140.dp)
                .height(140.dp)
                .border(1.dp, Color.White.copy(alpha = 0.10f), CardShape),
            placeholderSeed = artist.id,
        )
        Text(
            text = artist.name,
            modifier = Modifier.fillMaxWidth(),
            color = textMain,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Circular play button. The icon is 52% of the button size, so the default 36dp gives an 18.72dp
 * icon. The default onClick does nothing, but the button is still wrapped in tvClickable.
 */
@Composable
fun PlayArrowButton(size: Dp = 36.dp, onClick: () -> Unit = {}) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(secondary)
            .tvClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "پخش",
            modifier = Modifier.size(size * 0.52f),
            tint = primary,
        )
    }
}

/**
 * One-pixel-high full-width rule at 10% white.
 */
@Composable
fun DividerLine(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.10f)),
    )
}

/**
 * Song row with cover, title, subtitle, optional metadata and a trailing control. The compact flag
 * switches to a bordered card with smaller cover, corners, fonts and spacing, and no metadata
 * line.
 */
@Composable
fun TrackRow(
    song: Song,
    onClick: (() -> Unit)? = null,
    isPlaying: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    compact: Boolean = false,
) {
    // The compact cover is 72dp with 12dp corners; the full cover is 84dp with 16dp corners.
    val imageSize = if (compact) 72.dp else 84.dp
    // The click modifier is applied before the compact clip, border and padding, and before the
    // plain vertical padding, so the padded area is part of the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.tvClickable(onClick = onClick) else Modifier)
            .then(
                if (compact) {
                    Modifier
                        .clip(CardShape)
                        .border(1.dp, Color.White.copy(alpha = 0.10f), CardShape)
                        .padding(12.dp)
                } else {
                    Modifier.padding(vertical = 8.dp)
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NetworkImage(
            url = song.coverUrl,
            contentDescription = song.title,
            modifier = Modifier.size(imageSize),
            size = if (compact) 12.dp else 16.dp,
            placeholderSeed = song.id,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = song.title,
                color = if (isPlaying) secondary else Color.White,
                fontSize = if (compact) 14.sp else 19.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = song.subtitle,
                color = if (compact) neutral500 else Color.White.copy(alpha = 0.60f),
                fontSize = if (compact) 10.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The metadata line is shown only in full mode and only when at least one part exists,
            // which avoids an empty line plus spacer. For example, a duration of 200 and a play
            // count of 1500 give the duration 3:20, a separator dot, then the count with its
            // label, all in Persian digits.
            if (!compact && (song.duration > 0 || song.playCount != null)) {
                Spacer(Modifier.height(4.dp))
                val parts = buildList {
                    if (song.duration > 0) add(formatDuration(song.duration))
                    song.playCount?.let { add("${PersianNumber(it)} پخش") }
                }
                Text(
                    text = parts.joinToString(" · "),
                    color = Color.White.copy(alpha = 0.40f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // A trailing composable replaces the play button entirely. The default button runs the
        // row's own onClick, or its empty default handler when the row has none.
        if (trailing != null) trailing() else PlayArrowButton(size = if (compact) 32.dp else 36.dp, onClick = onClick ?: {})
    }
}

/**
 * Mood tile made of the cover image alone, with no text below. The title serves only as the
 * content description, and the placeholder letter comes from item.id.
 */
@Composable
fun MoodCard(item: PlaylistItem, onClick: () -> Unit = {}) {
    Box(
        modifier = Modifier
            .width(140.dp)
            .height(156.dp)
            .clip(CardShape)
            .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.06f)), CardShape)
            .tvClickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        NetworkImage(
            url = item.coverUrl,
            contentDescription = item.title,
            modifier = Modifier.fillMaxSize(),
            placeholderSeed = item.id,
        )
    }
}

/**
 * Top bar with a back button, a single-line title and optional trailing actions. The title size
 * and bottom padding are plain Ints converted to sp and dp here.
 */
@Composable
fun ScreenTopBar(
    title: String,
    onBack: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
    titleSize: Int = 18,
    titleColor: Color = secondary,
    bottomDp: Int = 8,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 16.dp, top = 8.dp, bottom = bottomDp.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .tvClickable(shape = CircleShape, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // An AutoMirrored icon flips with layout direction, so the back arrow points the right
            // way in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = textMain)
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = titleColor,
            fontSize = titleSize.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (actions != null) actions()
    }
}

/**
 * Footer for paged lists. Loading takes priority over hasMore, so the button is replaced by a
 * spinner while a page loads. When neither flag is true, the box stays empty but keeps its
 * vertical padding.
 */
@Composable
fun LoadMoreFooter(loading: Boolean, hasMore: Boolean, onLoadMore: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = secondary, strokeWidth = 2.dp)
        } else if (hasMore) {
            Text(
                text = "نمایش بیشتر",
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, secondary.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .tvClickable(onClick = onLoadMore)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Centered, dim marker placed after the last item of a list.
 */
@Composable
fun EndOfListFooter() {
    Text(
        text = "پایان فهرست",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        color = Color.White.copy(alpha = 0.35f),
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Centered message for lists with no items. The optional icon uses a larger IconBadge, and a blank
 * subtitle is omitted.
 */
@Composable
fun EmptyState(title: String, subtitle: String? = null, icon: ImageVector? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) IconBadge(icon = icon, size = 56.dp, iconSize = 28.dp)
        Text(
            text = title,
            color = textMain.copy(alpha = 0.75f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = textMain.copy(alpha = 0.50f),
                fontSize = 12.sp,
                lineHeight = 20.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// The screen stays visible under the card, dimmed; it takes no clicks while the gate is shown.
@Composable
fun LoginRequiredGate(title: String, message: String, onLogin: () -> Unit, content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The content is still composed and laid out, only drawn at 25% opacity, so the screen
        // beneath stays recognizable.
        Box(modifier = Modifier.fillMaxSize().alpha(0.25f)) { content() }
        // Declared after the content, this overlay is drawn on top and gets pointer input first.
        // Its no-op clickable, with no indication and its own remembered interaction source,
        // absorbs taps without a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(primary.copy(alpha = 0.55f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentAlignment = Alignment.Center,
        ) {
            // The padding before the clip keeps a 24dp margin from the screen edges; the padding
            // after the border insets the text inside the card.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .clip(PanelShape)
                    .background(primary900)
                    .border(1.dp, secondary.copy(alpha = 0.30f), PanelShape)
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.66f),
                    fontSize = 13.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center,
                )
                // Full-width 48dp login button that calls onLogin through tvClickable; this is the
                // overlay's only active control.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(secondary)
                        .tvClickable(onClick = onLogin),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("ورود یا ثبت نام", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Verified-artist mark in the secondary color at a size chosen by the caller. Unlike the
 * decorative icons elsewhere in this set, it carries a content description for accessibility.
 */
@Composable
fun ArtistVerifiedBadge(size: Dp) {
    Icon(
        imageVector = Icons.Filled.Verified,
        contentDescription = "هنرمند تأییدشده",
        modifier = Modifier.size(size),
        tint = secondary,
    )
}
