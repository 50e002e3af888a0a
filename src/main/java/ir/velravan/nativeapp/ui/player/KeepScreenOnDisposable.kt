package ir.velravan.nativeapp.ui.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the view's keep-screen-on flag when the effect is disposed.
 */
class KeepScreenOnDisposable(
    private val view: View
) : DisposableEffectResult {
    /**
     * The flag is set to false every time, even if it was already off before the effect.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
