/*
 * Draws a full-screen panel in three bands spread from top to bottom: a close icon with mode
 * chips, the current track's title and subtitle, and previous, play/pause and next controls. The
 * selected mode is local state, and the only thing it changes is how big the controls are drawn.
 * Every playback action goes through controller.player. The previous button first calls
 * controller.allowPlusRestrictedPlayerAction() and does nothing when that returns false. The
 * screen-on flag is set on the hosting view when the effect starts, and the effect returns a
 * KeepScreenOnDisposable built from that same view.
 */
package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary

/**
 * Declaration order sets the chip order: Car first, then Running.
 */
private enum class DriveMode { Car, Running }

/**
 * Big-control overlay of the full-screen player; keeps the screen on while it is shown.
 */
@Composable
internal fun DriveModeScreen(controller: AppController, onClose: () -> Unit) {
    val player = controller.player
    val view = LocalView.current
    // remember keeps the choice across recompositions, but it starts over at Car each time this
    // screen enters composition.
    var mode by remember { mutableStateOf(DriveMode.Car) }
    // Keyed on view, so if LocalView changes, the effect is disposed and run again for the new
    // view.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    // Car mode gives the controls the most room; running mode keeps them smaller.
    val buttonSize = if (mode == DriveMode.Car) 96.dp else 72.dp
    Column(
        Modifier.fillMaxSize().background(primary).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // The chip row has weight 1, so the chips are centred in the width left after the 32 dp
        // close icon, not across the full row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Close, "بستن حالت رانندگی", Modifier.size(32.dp).tvClickable(onClick = onClose), tint = Color.White)
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                // Padding comes after the background and click modifiers, so both of them cover
                // the padded chip area.
                DriveMode.entries.forEach { m ->
                    Text(
                        if (m == DriveMode.Car) "ماشین" else "دویدن",
                        modifier = Modifier.clip(CircleShape)
                            .background(if (m == mode) secondary else Color.White.copy(alpha = 0.06f))
                            .tvClickable { mode = m }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // With no current track this shows an empty string; long titles wrap to two lines and
            // then end in an ellipsis.
            Text(player.current?.title.orEmpty(), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            Text(player.current?.subtitle.orEmpty(), color = Color.White.copy(alpha = 0.6f), fontSize = 20.sp, maxLines = 1)
        }
        // Forces left-to-right so previous stays on the left and next on the right even under a
        // right-to-left layout, where the row would otherwise be mirrored.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Side icons are 0.7 of buttonSize: 67.2 dp in Car and 50.4 dp in Running. The
                // centre icon uses 0.6, giving 57.6 dp and 43.2 dp.
                Icon(Icons.Filled.SkipPrevious, "آهنگ قبلی", Modifier.size(buttonSize * 0.7f)
                    .tvClickable { if (controller.allowPlusRestrictedPlayerAction()) player.playPrevious() }, tint = Color.White)
                Box(Modifier.size(buttonSize).clip(CircleShape).background(secondary).tvClickable { player.togglePlay() },
                    contentAlignment = Alignment.Center) {
                    // The icon and its description both follow isPlaying: pause while playing,
                    // play otherwise.
                    Icon(if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (player.isPlaying) "توقف" else "پخش", Modifier.size(buttonSize * 0.6f), tint = Color.White)
                }
                Icon(Icons.Filled.SkipNext, "آهنگ بعدی", Modifier.size(buttonSize * 0.7f).tvClickable { player.playNext() }, tint = Color.White)
            }
        }
    }
}
