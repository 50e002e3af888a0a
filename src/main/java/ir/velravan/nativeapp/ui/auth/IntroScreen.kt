/*
 * Shows a short onboarding carousel built from a fixed list of slides, with a skip link at the
 * top, page dots and a main button at the bottom. One remembered pager state drives the rest: its
 * current page picks the wide dot, the button label and whether the button advances or finishes.
 * The skip link and the button on the last slide both call onFinish. The screen keeps no record of
 * having been shown.
 */
package ir.velravan.nativeapp.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain
import kotlinx.coroutines.launch

/**
 * Each slide's colour tints its glow circle, its badge background and its badge text. The pager's
 * page count and the dot row both use this list's size, so adding or removing an entry needs no
 * other change.
 */
private val slides = listOf(
    IntroSlide("موسیقی", "هر آهنگی که دوست داری", "آرشیو بزرگ موسیقی ایرانی و خارجی، همیشه در دسترس.", Color(0xFF22C55E)),
    IntroSlide("پلی\u200cلیست", "برای هر حس و حال", "پلی\u200cلیست\u200cهای منتخب و ساخت پلی\u200cلیست\u200cهای خودت.", Color(0xFF3B82F6)),
    IntroSlide("پادکست", "شنیدنی\u200cهای تازه", "پادکست\u200cها را دنبال کن و از جایی که ماندی ادامه بده.", Color(0xFFF59E0B)),
)

/**
 * Pager of the intro slides. Skip, and the button of the last slide, call [onFinish]; [replay] is
 * set when the user opens the intro again from the account menu, and only changes the skip label.
 */
@Composable
fun IntroScreen(replay: Boolean, onFinish: () -> Unit) {
    // The page-count lambda is read by the pager itself, so it always matches slides.size.
    val pager = rememberPagerState { slides.size }
    // Needed because animateScrollToPage is a suspend function and click handlers are not; the
    // scope is cancelled when the screen leaves composition, stopping any running scroll.
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition, because reading currentPage subscribes to page changes.
    // With three slides, it is true only on page 2.
    val last = pager.currentPage == slides.lastIndex
    Column(
        Modifier.fillMaxSize().background(primary).windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars).padding(20.dp),
    ) {
        // Both labels call the same onFinish; replay changes only the wording.
        Text(
            if (replay) "بستن" else "رد شدن",
            Modifier.tvClickable(onClick = onFinish).padding(8.dp),
            color = textMain.copy(alpha = 0.6f), fontSize = 13.sp,
        )
        // weight(1f) gives the pager all the height left after the skip text, dots and button, so
        // those keep their size on short screens.
        HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth()) { page ->
            val slide = slides[page]
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // A radial gradient runs from the slide colour at 55% opacity to transparent,
                // clipped to a 180dp circle, giving a soft glow with no image.
                Box(Modifier.size(180.dp).clip(CircleShape).background(Brush.radialGradient(listOf(slide.glow.copy(alpha = 0.55f), Color.Transparent))))
                Spacer(Modifier.height(24.dp))
                Text(slide.badge, Modifier.clip(RoundedCornerShape(50)).background(slide.glow.copy(alpha = 0.18f)).padding(horizontal = 12.dp, vertical = 4.dp),
                    color = slide.glow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                Text(slide.title, color = textMain, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(slide.subtitle, color = textMain.copy(alpha = 0.65f), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 24.sp)
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.Center) {
            // The current page's dot is 18dp wide and uses the accent colour; the others are 6dp
            // circles in 25% white. For example, on page 1 the middle dot is the wide one.
            repeat(slides.size) { i ->
                Box(Modifier.padding(horizontal = 3.dp).height(6.dp).width(if (i == pager.currentPage) 18.dp else 6.dp).clip(CircleShape)
                    .background(if (i == pager.currentPage) secondary else Color.White.copy(alpha = 0.25f)))
            }
        }
        // last is checked first, so the scroll target currentPage + 1 never passes the last index.
        // On page 0 a tap scrolls to page 1; on page 2 it calls onFinish.
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp)).background(secondary)
                .tvClickable { if (last) onFinish() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (last) "شروع کنید" else "بعدی", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
