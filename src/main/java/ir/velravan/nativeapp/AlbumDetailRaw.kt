/*
 * Fetches one album's raw JSON detail, sending the stored auth token.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.albumDetailRaw(id: String): JSONObject {
    return api.albumDetail(
        id = id,
        token = prefs.authToken
    )
}
