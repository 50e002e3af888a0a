/*
 * Holds an emoji, its count, and whether it is active.
 */
package ir.velravan.nativeapp.data

data class EmojiStat(
    val emoji: String,
    val count: Int,
    val isActive: Boolean = false,
)
