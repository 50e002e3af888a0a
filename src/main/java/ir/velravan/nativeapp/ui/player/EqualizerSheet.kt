/*
 * Builds a modal bottom sheet of sound controls that reads every displayed value from
 * AudioEqualizer during composition and passes user changes back through its setters and the bass
 * and surround callbacks. EqualizerSheet stacks the sections in one scrolling column: header,
 * animated visualizer, power switch, presets, one VerticalBand per band, two EffectSlider cards, a
 * reset button and the status line. The private composables remember nothing of their own except
 * the visualizer's animation. They show whatever AudioEqualizer holds when they are composed, and
 * they report edits only through callbacks.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.AudioEqualizer
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain
import kotlin.math.abs
import kotlin.math.sin

/**
 * Entry point for the sheet; onDismiss is used both for the sheet's own dismiss request and for
 * the header's close button, so the caller decides when the sheet leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EqualizerSheet(controller: AppController, onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF141414),
    ) {
        // verticalScroll comes before padding, so the padding lies inside the scrolled content and
        // the extra 34dp at the bottom scrolls into view after the last item.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            EqualizerHeader(onDismiss)
            EqualizerVisualizer(controller)
            EqualizerPowerCard()
            PresetRow()

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionLabel(
                    "باندهای فرکانسی",
                    "با کشیدن هر ستون، صدای همان محدوده را شکل بده",
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White.copy(.035f))
                        .border(1.dp, Color.White.copy(.07f), RoundedCornerShape(22.dp))
                        .padding(horizontal = 8.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Band index, not label, ties each column to AudioEqualizer.setBand, and
                    // weight(1f) gives every band an equal share of the row's width whatever the
                    // band count.
                    AudioEqualizer.bands.forEachIndexed { index, band ->
                        VerticalBand(
                            label = band.label,
                            value = band.value,
                            modifier = Modifier.weight(1f),
                            onValueChange = { AudioEqualizer.setBand(index, it) },
                        )
                    }
                }
            }

            // The Slider inside EffectSlider uses its default 0..1 range, so the callback built by
            // SetBassFunction receives values in that range.
            EffectSlider(
                title = "بیس بوست",
                subtitle = "عمق و گرمی صدای پایین",
                icon = { EffectSliderIcons.bassBoostIcon() },
                value = AudioEqualizer.bassLevel,
                onValueChange = SetBassFunction(AudioEqualizer),
            )

            EffectSlider(
                title = "فضای سه‌بعدی",
                subtitle = "گستردگی و حس حضور در صحنه",
                icon = { EffectSliderIcons.surroundIcon() },
                value = AudioEqualizer.surroundLevel,
                onValueChange = SetSurroundFunction(AudioEqualizer),
            )

            // tvClickable sits before padding in the chain, so the padded area around the icon and
            // text is part of the tap target too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(.04f))
                    .border(1.dp, Color.White.copy(.07f), RoundedCornerShape(14.dp))
                    .tvClickable { AudioEqualizer.reset() }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp), tint = Color.White.copy(.55f))
                Spacer(Modifier.width(6.dp))
                Text("بازگردانی تنظیمات صدا", color = Color.White.copy(.6f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

            // The status string is shown exactly as AudioEqualizer supplies it, centred under the
            // controls.
            Text(
                AudioEqualizer.status,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(.38f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Header row: an icon tile, a title column that takes the remaining width through weight(1f), and
 * a round close button that calls onDismiss.
 */
@Composable
private fun EqualizerHeader(onDismiss: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(secondary.copy(.16f))
                .border(1.dp, secondary.copy(.32f), RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.GraphicEq, null, Modifier.size(23.dp), tint = secondary)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("اکولایزر ملودی", fontSize = 17.sp, fontWeight = FontWeight.Black, color = textMain)
            Text("صدا را به سلیقه خودت شکل بده", color = Color.White.copy(.48f), fontSize = 11.sp)
        }
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(Color.White.copy(.06f))
                .tvClickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, "بستن", Modifier.size(17.dp), tint = Color.White.copy(.66f))
        }
    }
}

/**
 * Decorative bar graph: 32 pill-shaped bars whose heights mix the current band values with a
 * travelling sine wave, plus a label showing whether the player is playing.
 */
@Composable
private fun EqualizerVisualizer(controller: AppController) {
    val transition = rememberInfiniteTransition(label = "equalizer-wave")
    // phase runs linearly from 0 to 1 every 1800 ms and then restarts at 0. Multiplied by 6.2832
    // (about 2π), it makes one full sine turn per loop, so the jump back to 0 leaves no visible
    // step.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )
    // Band values are copied once per composition; the Canvas redraws from this list on every
    // animation frame until the next recomposition.
    val levels = AudioEqualizer.bands.map { it.value }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(112.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(secondary.copy(.18f), Color(0xFF141414), primary.copy(.92f))))
            .border(1.dp, secondary.copy(.22f), RoundedCornerShape(22.dp)),
    ) {
        Canvas(Modifier.fillMaxWidth().height(112.dp).padding(horizontal = 16.dp, vertical = 20.dp)) {
            // Each bar samples the nearest band level and is modulated by a moving sine wave
            val bars = 32
            // The gap is 34% of one bar slot, and the width fills what remains. For a 320px
            // canvas: gap = 320/32×0.34 = 3.4, width = (320 − 3.4×31)/32 ≈ 6.71.
            val gap = size.width / bars * .34f
            val width = (size.width - gap * (bars - 1)) / bars
            // Each bar samples band index×size/32 with integer division. With 10 bands, bar 31
            // reads band 310/32 = 9. With no bands, index 0 is out of range and getOrElse falls
            // back to 0.5.
            repeat(bars) { index ->
                val source = levels.getOrElse(index * levels.size / bars) { .5f }
                // For source in 0..1 the result stays in 0.16..0.96. The band sets a base of up to
                // 0.54, and |sin| adds up to 0.26, offset by 0.47 rad per bar so a wave ripples
                // across the row.
                val wave = source * .54f + .16f + abs(sin(phase * 6.2832f + index * .47f)) * .26f
                // The 8dp floor keeps a bar visible as a pill even when both the band and the wave
                // are low.
                val barHeight = (size.height * wave).coerceIn(8.dp.toPx(), size.height)
                // The last bar starts at 31×(width+gap) and ends exactly at size.width, because
                // width was derived from the same gap.
                val x = index * (width + gap)
                // Bars grow up from the bottom edge, and a corner radius of half the width turns
                // each one into a capsule.
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(secondary.copy(.95f), secondary.copy(.2f)), startY = size.height - barHeight, endY = size.height),
                    topLeft = Offset(x, size.height - barHeight),
                    size = Size(width, barHeight),
                    cornerRadius = CornerRadius(width / 2f),
                )
            }
        }
        Column(
            modifier = Modifier.align(Alignment.TopStart).padding(14.dp),
        ) {
            Text("LIVE OUTPUT", color = secondary.copy(.8f), fontSize = 9.sp, fontWeight = FontWeight.Black)
            // Reads controller.player.isPlaying to choose between the processing and ready
            // captions.
            Text(
                if (controller.player.isPlaying) "در حال پردازش صدا" else "آماده پخش",
                color = Color.White.copy(.65f),
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Power row: the icon tint, the icon background and the caption all follow AudioEqualizer.enabled,
 * and the Switch is the only control here that changes it.
 */
@Composable
private fun EqualizerPowerCard() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(.045f))
            .border(1.dp, Color.White.copy(.07f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (AudioEqualizer.enabled) secondary.copy(.18f) else Color.White.copy(.05f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.PowerSettingsNew,
                null,
                Modifier.size(18.dp),
                tint = if (AudioEqualizer.enabled) secondary else Color.White.copy(.38f),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("پردازش صدا", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                if (AudioEqualizer.enabled) "فعال — تغییرات را زنده بشنو" else "خاموش — برای شروع روشن کن",
                color = Color.White.copy(.42f),
                fontSize = 10.sp,
            )
        }
        // The Switch shows AudioEqualizer.enabled and forwards every toggle to setPower.
        Switch(
            checked = AudioEqualizer.enabled,
            onCheckedChange = { AudioEqualizer.setPower(it) },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = secondary,
                uncheckedThumbColor = Color.White.copy(.5f),
                uncheckedTrackColor = Color.White.copy(.08f),
                uncheckedBorderColor = Color.White.copy(.12f),
            ),
        )
    }
}

/**
 * Horizontal list of presets; the item value is ignored and only its index is used.
 */
@Composable
private fun PresetRow() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("پریست‌های آماده", "یک حال‌وهوا انتخاب کن")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // PresetItemContent is built from the whole preset list, then invoked with this item
            // scope and the index, so each item is rendered from the list by position.
            itemsIndexed(AudioEqualizer.presets) { index, _ ->
                PresetItemContent(AudioEqualizer.presets)(this, index)
            }
        }
    }
}

/**
 * One vertical band control: a dB label, a 30×150dp bar with fill, grid lines and a knob, and the
 * band label. value is treated as a 0..1 fraction of the bar height.
 */
@Composable
private fun VerticalBand(
    label: String,
    value: Float,
    modifier: Modifier = Modifier,
    onValueChange: (Float) -> Unit,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Maps 0..1 to −15..+15 dB and truncates toward zero with toInt. Examples: 0.5 → 0dB, 0.8
        // → 9dB, 0.1 → −12dB, 0.49 → −0.3 → 0dB.
        Text(
            "${((value * 30f) - 15f).toInt()}dB",
            color = secondary.copy(.78f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
        Box(
            modifier = Modifier
                .width(30.dp)
                .height(150.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(.24f))
                .border(1.dp, Color.White.copy(.06f), RoundedCornerShape(12.dp))
                .pointerInput(Unit) {
                    // The pointerInput key is Unit, so this gesture loop starts once and keeps the
                    // onValueChange it first received. awaitEachGesture runs verticalBandDrag
                    // again for each new gesture.
                    awaitEachGesture {
                        verticalBandDrag(onValueChange)
                    }
                },
        ) {
            Canvas(Modifier.fillMaxWidth().height(150.dp)) {
                // The fill starts at the bottom; value 0.6 on a 150dp bar fills 90dp from the
                // bottom, so its top sits at 60dp.
                val fillHeight = size.height * value
                val top = size.height - fillHeight
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(secondary.copy(.95f), secondary.copy(.28f)), startY = top, endY = size.height),
                    topLeft = Offset(0f, top),
                    size = Size(size.width, fillHeight),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                )
                // Five lines at index/4 of the height mark 0, 25, 50, 75 and 100%: on 150dp that
                // is 0, 37.5, 75, 112.5 and 150dp.
                repeat(5) { index ->
                    val y = size.height * index / 4f
                    drawLine(
                        color = Color.White.copy(.08f),
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                // The knob y uses 1 − value, the same point as the fill's top edge, so the knob
                // always rides on top of the fill.
                val knobY = size.height * (1f - value)
                drawCircle(Color.White, 4.dp.toPx(), Offset(size.width / 2f, knobY))
                // The 9dp translucent halo is drawn after the 4dp white dot, so it lies over the
                // dot and tints it slightly.
                drawCircle(secondary.copy(.3f), 9.dp.toPx(), Offset(size.width / 2f, knobY))
            }
        }
        Text(label, color = Color.White.copy(.55f), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Card with an icon, a title and subtitle, a percentage readout and a Slider. It shows value and
 * passes slider moves to onValueChange without keeping a copy.
 */
@Composable
private fun EffectSlider(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    value: Float,
    onValueChange: (Float) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(.035f))
            .border(1.dp, Color.White.copy(.06f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(secondary.copy(.12f)),
                contentAlignment = Alignment.Center,
            ) { icon() }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = Color.White.copy(.38f), fontSize = 10.sp)
            }
            // Percentage is value×100 truncated, so 0.437 shows as 43%.
            Text("${(value * 100).toInt()}%", color = secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // No valueRange is given, so the Slider's default 0..1 applies and matches the percentage
        // math above.
        Slider(
            value = value,
            onValueChange = onValueChange,
            colors = SliderDefaults.colors(
                thumbColor = secondary,
                activeTrackColor = secondary,
                inactiveTrackColor = Color.White.copy(.1f),
            ),
        )
    }
}

/**
 * Title and subtitle pair used above the preset row and the band section.
 */
@Composable
private fun SectionLabel(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Color.White.copy(.38f), fontSize = 10.sp)
    }
}
