/*
 * Applies a fixed discount code to the given order, using the stored auth token.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.fetchGiftRoot(orderId: String) =
    api.applyOrderDiscount(prefs.authToken, orderId, "MELODIBOXSUB20")
