package ir.velravan.nativeapp.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SurroundSound
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.velravan.nativeapp.ui.theme.secondary

/** @suppress */
internal object EffectSliderIcons {
    /** @suppress */
    internal val bassBoostIcon: @Composable () -> Unit = { Icon(Icons.Filled.Tune, null, Modifier.size(17.dp), secondary) }

    /** @suppress */
    internal val surroundIcon: @Composable () -> Unit = { Icon(Icons.Filled.SurroundSound, null, Modifier.size(17.dp), secondary) }
}
