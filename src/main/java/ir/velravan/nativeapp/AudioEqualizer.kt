/*
 * Keeps Compose-observable state for an audio effects panel and drives an Equalizer, a BassBoost
 * and a Virtualizer bound to one audio session. attach builds the effects for a session after
 * releasing any earlier ones, then pushes the current state through applyAll. The public setters
 * update the state fields first and then call applyBand, applyBass or applySurround, which do
 * nothing while the matching effect is null. Levels are stored as 0..1 fractions and converted to
 * device units only when applied, and every effect call is wrapped in runCatching, so state
 * changes even when hardware calls fail.
 */
package ir.velravan.nativeapp

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AudioEqualizer {
    data class Band(val id: Short, val label: String, val value: Float, val minLevel: Short, val maxLevel: Short)
    data class Preset(val name: String, val values: List<Float>)

    /**
     * Each preset holds one 0..1 value per band; applyPreset reuses the last value for any band
     * past the fifth.
     */
    val presets = listOf(
        Preset("استودیو", listOf(0.50f, 0.50f, 0.50f, 0.50f, 0.50f)),
        Preset("باس", listOf(0.88f, 0.72f, 0.46f, 0.34f, 0.28f)),
        Preset("وکال", listOf(0.30f, 0.46f, 0.74f, 0.66f, 0.40f)),
        Preset("راک", listOf(0.68f, 0.58f, 0.42f, 0.62f, 0.75f)),
        Preset("الکترونیک", listOf(0.80f, 0.56f, 0.40f, 0.68f, 0.84f)),
        Preset("پاپ", listOf(0.58f, 0.52f, 0.64f, 0.58f, 0.52f)),
        Preset("شب", listOf(0.40f, 0.55f, 0.46f, 0.36f, 0.30f))
    )

    private val fallbackLabels = listOf("60", "230", "910", "3.6k", "14k")
    /**
     * Used before attach and whenever the device gives no usable level range; at value 0.50 the
     * level maps to 0 within -1500..1500.
     */
    private fun fallbackBands() = fallbackLabels.mapIndexed { index, label ->
        Band(index.toShort(), label, 0.50f, (-1500).toShort(), 1500.toShort())
    }

    var available by mutableStateOf(false); private set
    var enabled by mutableStateOf(false); private set
    var bands by mutableStateOf(fallbackBands()); private set
    var selectedPreset by mutableStateOf(0); private set
    var bassLevel by mutableFloatStateOf(0.30f); private set
    var surroundLevel by mutableFloatStateOf(0.20f); private set
    var status by mutableStateOf("برای فعال‌سازی، اکولایزر را روشن کنید"); private set

    /**
     * Zero means no session, and release sets it back to zero.
     */
    private var sessionId: Int = 0
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null

    fun attach(audioSessionId: Int) {
        // Rejects non-positive ids and skips a repeated id, so existing effects are not rebuilt.
        if (audioSessionId <= 0 || audioSessionId == sessionId) return
        release()
        sessionId = audioSessionId
        runCatching {
            // Created disabled; applyAll later enables it to match the enabled flag.
            equalizer = Equalizer(0, audioSessionId).apply { enabled = false }
            val range = equalizer?.bandLevelRange
            // Without a two-element range the earlier band list stays, because release does not
            // reset bands.
            if (range != null && range.size >= 2) {
                val bandCount = equalizer?.numberOfBands?.toInt()?.coerceAtLeast(1) ?: 5
                bands = (0 until bandCount).map { index ->
                    val bandIndex = index.toShort()
                    // getCenterFreq returns milliHertz, which frequencyLabel expects.
                    Band(bandIndex, frequencyLabel(equalizer?.getCenterFreq(bandIndex) ?: 0), 0.50f, range[0], range[1])
                }
            }
            // Bass and surround effects are optional; if either fails it stays null and the
            // equalizer is still marked available.
            bassBoost = runCatching { BassBoost(0, audioSessionId) }.getOrNull()
            virtualizer = runCatching { Virtualizer(0, audioSessionId) }.getOrNull()
            available = true
            status = "پردازش صدا فعال است"
            applyAll()
        }.onFailure {
            available = false
            status = "اکولایزر سخت‌افزاری در دسترس نیست"
        }
    }

    /**
     * Each step is wrapped separately so one failing call does not stop the others; band and level
     * values are kept for the next attach.
     */
    fun release() {
        runCatching { equalizer?.enabled = false }
        runCatching { equalizer?.release() }
        runCatching { bassBoost?.enabled = false }
        runCatching { bassBoost?.release() }
        runCatching { virtualizer?.enabled = false }
        runCatching { virtualizer?.release() }
        equalizer = null
        bassBoost = null
        virtualizer = null
        sessionId = 0
        available = false
    }

    fun setPower(value: Boolean) {
        enabled = value
        runCatching { equalizer?.enabled = value }
        // Sub-effects are switched on only when their level is above 0.01.
        runCatching { bassBoost?.enabled = value && bassLevel > 0.01f }
        runCatching { virtualizer?.enabled = value && surroundLevel > 0.01f }
        status = if (value) "پردازش صدا فعال است" else "اکولایزر موقتاً خاموش است"
    }

    fun setBand(index: Int, value: Float) {
        val clamped = value.coerceIn(0f, 1f)
        bands.getOrNull(index)?.let { target ->
            bands = bands.toMutableList().also { it[index] = target.copy(value = clamped) }
            // -1 marks custom settings that match no preset.
            selectedPreset = -1
            applyBand(target.copy(value = clamped))
            if (!enabled) setPower(true)
        }
    }

    fun applyPreset(index: Int) {
        presets.getOrNull(index)?.let { preset ->
            selectedPreset = index
            bands = bands.mapIndexed { bandIndex, band ->
                band.copy(value = preset.values.getOrElse(bandIndex) { preset.values.last() })
            }
            bands.forEach(::applyBand)
            // Chosen by preset name, so renaming a preset changes which branch it hits.
            bassLevel = when (preset.name) {
                "باس" -> 0.72f
                "راک" -> 0.45f
                "الکترونیک" -> 0.72f
                else -> 0.28f
            }
            surroundLevel = when (preset.name) {
                "استودیو" -> 0.16f
                "الکترونیک", "شب" -> 0.55f
                else -> 0.28f
            }
            applyBass()
            applySurround()
            if (!enabled) setPower(true)
        }
    }

    fun setBass(value: Float) {
        bassLevel = value.coerceIn(0f, 1f)
        applyBass()
    }

    fun setSurround(value: Float) {
        surroundLevel = value.coerceIn(0f, 1f)
        applySurround()
    }

    fun reset() {
        // Power state is left as it was.
        selectedPreset = 0
        bands = bands.map { it.copy(value = 0.50f) }
        bassLevel = 0.30f
        surroundLevel = 0.20f
        bands.forEach(::applyBand)
        applyBass()
        applySurround()
    }

    private fun applyAll() {
        bands.forEach(::applyBand)
        applyBass()
        applySurround()
        // Enabling comes after the levels are set, so effects start with current values.
        runCatching { equalizer?.enabled = enabled }
        runCatching { bassBoost?.enabled = enabled && bassLevel > 0.01f }
        runCatching { virtualizer?.enabled = enabled && surroundLevel > 0.01f }
    }

    private fun applyBand(band: Band) {
        equalizer?.let { active ->
            // Maps the 0..1 slider value onto the band's millibel range
            val level = (band.minLevel + ((band.maxLevel - band.minLevel) * band.value).toInt()).toShort()
            runCatching { active.setBandLevel(band.id, level) }
        }
    }

    private fun applyBass() {
        bassBoost?.let { active ->
            runCatching {
                // Scales 0..1 to a 0..1000 strength, e.g. 0.30 becomes 300.
                active.setStrength((bassLevel * 1000f).toInt().toShort())
                active.enabled = enabled && bassLevel > 0.01f
            }
        }
    }

    private fun applySurround() {
        virtualizer?.let { active ->
            runCatching {
                active.setStrength((surroundLevel * 1000f).toInt().toShort())
                active.enabled = enabled && surroundLevel > 0.01f
            }
        }
    }

    private fun frequencyLabel(milliHertz: Int): String {
        // Integer division truncates: 3600000 gives 3600 Hz and then 3.6, shown as "3.6k";
        // 14000000 gives "14k"; 60000 gives "60". String.format uses the default locale's decimal
        // separator.
        val hertz = milliHertz / 1000
        return if (hertz >= 1000) {
            val kilo = hertz / 1000f
            if (kilo % 1f == 0f) "${kilo.toInt()}k" else String.format("%.1fk", kilo)
        } else {
            hertz.toString()
        }
    }
}
