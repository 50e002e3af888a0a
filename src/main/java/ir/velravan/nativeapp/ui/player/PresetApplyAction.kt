package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AudioEqualizer

// Click action of a preset chip: applies the preset at the captured index
internal class PresetApplyAction(private val index: Int) : () -> Unit {
    /**
     * The index is fixed at construction, so each chip applies its own preset.
     */
    override fun invoke() {
        AudioEqualizer.applyPreset(index)
    }
}
