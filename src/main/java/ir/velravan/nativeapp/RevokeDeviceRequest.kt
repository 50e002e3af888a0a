/*
 * Revokes the session with this id through the API, sending the stored auth token.
 */
package ir.velravan.nativeapp

internal class RevokeDeviceRequest(
    private val controller: AppController,
    private val id: String,
) {
    suspend operator fun invoke(): Boolean =
        controller.api.revokeSession(controller.prefs.authToken, id)
}
