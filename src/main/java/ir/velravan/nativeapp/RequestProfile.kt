/*
 * Fetches the signed-in user's profile using the stored auth token.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.requestProfile(): JSONObject {
    return api.profile(prefs.authToken)
}
