package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AudioEqualizer

// Function reference to AudioEqualizer::setBass used by EqualizerSheet
internal class SetBassFunction(private val receiver: AudioEqualizer) : (Float) -> Unit {
    /**
     * Passes the slider value through unchanged, with no clamping here.
     */
    override fun invoke(value: Float) {
        receiver.setBass(value)
    }
}
