/*
 * Defines the fixed set of player tabs, each carrying its display label.
 */
package ir.velravan.nativeapp.ui.player

internal enum class TvPlayerTab(val label: String) {
    Queue("صف پخش"),
    Lyrics("متن آهنگ"),
    Suggested("پیشنهادی"),
    /**
     * The escaped zero-width non-joiner keeps the plural suffix visually separate without a space.
     */
    Comments("کامنت\u200cها")
}
