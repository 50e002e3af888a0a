/*
 * Delegates session expiry handling to the controller's onSessionExpired member.
 */
package ir.velravan.nativeapp

fun AppController.handleSessionExpired() = onSessionExpired()
