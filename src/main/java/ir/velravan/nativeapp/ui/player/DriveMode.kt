package ir.velravan.nativeapp.ui.player

/**
 * Private to DriveMode.kt, so only code in this file sees these values.
 */
private enum class DriveMode { Car, Running }
