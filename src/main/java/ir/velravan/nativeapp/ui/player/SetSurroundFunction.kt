package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AudioEqualizer

// Function reference to AudioEqualizer::setSurround used by EqualizerSheet
internal class SetSurroundFunction(private val receiver: AudioEqualizer) : (Float) -> Unit {
    /**
     * Passes the slider value through unchanged, with no clamping here.
     */
    override fun invoke(value: Float) {
        receiver.setSurround(value)
    }
}
