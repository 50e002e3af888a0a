package ir.velravan.nativeapp.ui.player

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.LyricLine

/**
 * Tap-to-seek action for one lyric line: seeks the player to the line's
 * timestamp.
 */
internal class LyricSeekAction(
    private val controller: AppController,
    private val line: LyricLine,
) : () -> Unit {
    override fun invoke() {
        // seekTo takes an Int, so line.time is narrowed with toInt().
        controller.player.seekTo(line.time.toInt())
    }
}
