package ir.velravan.nativeapp.ui.player

/**
 * Private at top level, so only this file can use these values.
 */
private enum class PlayerTab { Queue, Middle, Comments }
