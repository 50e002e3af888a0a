/*
 * Lists up to 100 actions of one type, sorted by createdAt, as raw JSON.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.loadActionSongs(type: String): JSONObject {
    return api.listActions(
        token = prefs.authToken,
        type = type,
        limit = 100,
        sortBy = "createdAt"
    )
}
