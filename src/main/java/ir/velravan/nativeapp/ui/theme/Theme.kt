package ir.velravan.nativeapp.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import ir.velravan.nativeapp.R

/**
 * توکن‌های رنگ و فونت مشترک تم. رنگ «اکسنت» (Secondary) قابل تغییر است
 * و با تغییر آن، بخش‌هایی که از این توکن‌ها استفاده می‌کنند بازترکیب می‌شوند.
 */
internal val Primary = Color(0xFF1E1D1D)      // پس‌زمینهٔ اصلی
internal val Primary900 = Color(0xFF292929)
internal val Primary800 = Color(0xFF333333)

// پالت رنگ‌های اکسنت که کاربر می‌تواند بین آن‌ها سوئیچ کند.
internal val AccentPalette = listOf(
    AccentOption("نارنجی", Color(0xFFF97316), Color(0xFFB15210)),
    AccentOption("زمردی", Color(0xFF10B981), Color(0xFF047857)),
    AccentOption("آبی آسمانی", Color(0xFF0EA5E9), Color(0xFF0369A1)),
    AccentOption("بنفش", Color(0xFF8B5CF6), Color(0xFF6D28D9)),
    AccentOption("رز", Color(0xFFF43F5E), Color(0xFFBE123C)),
    AccentOption("کهربایی", Color(0xFFF59E0B), Color(0xFFB45309)),
    AccentOption("فیروزه\u200cای", Color(0xFF06B6D4), Color(0xFF0E7490)),
    AccentOption("لیمویی", Color(0xFF84CC16), Color(0xFF4D7C0F)),
    AccentOption("نیلی", Color(0xFF6366F1), Color(0xFF4338CA)),
    AccentOption("سرخابی", Color(0xFFD946EF), Color(0xFFA21CAF)),
)

/**
 * This must be a valid palette index; 1 selects the "زمردی" entry.
 */
internal val DefaultAccentIndex = 1

/** ایندکس جاری رنگ اکسنت در پالت. */
internal var AccentIndex by mutableIntStateOf(DefaultAccentIndex)
    /**
     * Writes go only through applyAccentIndex, which keeps the index, Secondary and SecondaryDark
     * in step.
     */
    private set

/**
 * رنگ اکسنت جاری. چون state است، تغییر آن بقیهٔ اپ را بازترکیب
 * می‌کند. دکمه‌های CTA، آیکن‌های فعال، مرزها و...
 */
internal var Secondary by mutableStateOf(AccentPalette[DefaultAccentIndex].color)
    private set

/** نسخهٔ تیرهٔ اکسنت جاری. */
internal var SecondaryDark by mutableStateOf(AccentPalette[DefaultAccentIndex].dark)
    private set

/** اعمال یک رنگِ اکسنت (بر اساس ایندکس پالت). */
internal fun applyAccentIndex(index: Int) {
    // Out-of-range indices are clamped rather than thrown on, so a stored index from a longer
    // palette still works: 12 becomes 9 and -1 becomes 0.
    val i = index.coerceIn(0, AccentPalette.lastIndex)
    AccentIndex = i
    Secondary = AccentPalette[i].color
    SecondaryDark = AccentPalette[i].dark
}

internal val TextMain = Color(0xFFFCFCFC)     // متن روشن (مایل به سفید)
internal val Neutral600 = Color(0xFFCDCDCD)
internal val Neutral500 = Color(0xFFC2C2C2)
internal val Neutral700 = Color(0xFFD9D9D9)
internal val Neutral900 = Color(0xFFF1F1F1)
internal val ErrorRed = Color(0xFFEF4444)

/** فونت فارسی یکان: وزن‌های معمولی/متوسط از فایل regular و وزن‌های سنگین‌تر از فایل bold. */
internal val Yekan = FontFamily(
    Font(R.font.yekan_regular, weight = FontWeight.Normal),
    Font(R.font.yekan_regular, weight = FontWeight.Medium),
    Font(R.font.yekan_bold, weight = FontWeight.SemiBold),
    Font(R.font.yekan_bold, weight = FontWeight.Bold),
    Font(R.font.yekan_bold, weight = FontWeight.ExtraBold),
    Font(R.font.yekan_bold, weight = FontWeight.Black),
)

@Composable
internal fun VelraVanTheme(content: @Composable () -> Unit) {
    // The scheme is rebuilt on each composition and reads the Secondary state, so an accent change
    // recomposes the theme. Primary and secondary both take the accent, and onPrimary uses the
    // dark background color.
    val colors = darkColorScheme(
        primary = Secondary,
        onPrimary = Primary,
        secondary = Secondary,
        background = Primary,
        onBackground = TextMain,
        surface = Primary,
        onSurface = TextMain,
        error = ErrorRed
    )
    MaterialTheme(colorScheme = colors, typography = Typography()) {
        // This is provided inside MaterialTheme so it replaces the text style MaterialTheme
        // installs there. With font padding off and no line-height trim, Yekan glyphs stay
        // vertically centred.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(
                fontFamily = Yekan,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None,
                ),
            ),
        ) { content() }
    }
}
