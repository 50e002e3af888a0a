/*
 * Calls revokeOtherSessions with the stored auth token, returning its Boolean.
 */
package ir.velravan.nativeapp

internal class RevokeOtherDevicesRequest(private val controller: AppController) {
    suspend operator fun invoke(): Boolean =
        controller.api.revokeOtherSessions(controller.prefs.authToken)
}
