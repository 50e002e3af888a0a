package ir.velravan.nativeapp.ui.player

/**
 * The tabs of the full-screen player.
 */
internal enum class PlayerTab { Queue, Middle, Comments }
