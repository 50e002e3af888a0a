/*
 * Sends the JSON body to updateProfile with the stored token, returning the JSON reply.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal class SaveProfileRequest(private val controller: AppController, private val body: JSONObject) {
    suspend operator fun invoke(): JSONObject =
        controller.api.updateProfile(controller.prefs.authToken, body)
}
