/*
 * Plain data holder pairing a reviewer's name and badge with their comment.
 */
package ir.velravan.nativeapp.ui.subscription

internal data class Review(
    val name: String,
    val badge: String,
    val comment: String,
)
