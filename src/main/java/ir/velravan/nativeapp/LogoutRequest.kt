/*
 * Sends a logout call for the token, calling the API directly without requestWithReconnect.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.logoutRequest(token: String) {
    api.logout(token)
}
