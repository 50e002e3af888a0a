package ir.velravan.nativeapp

/** Callbacks for the notification's previous and next buttons. */
object PlaybackNotificationCommands {
    /**
     * Volatile so a handler set on one thread is seen by others; null when nothing is registered.
     */
    @Volatile var next: (() -> Unit)? = null
    @Volatile var previous: (() -> Unit)? = null
}
