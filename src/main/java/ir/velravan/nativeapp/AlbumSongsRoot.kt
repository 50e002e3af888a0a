/*
 * Requests up to 100 songs of one album as raw JSON, with the stored token.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.albumSongsRoot(id: String): JSONObject {
    return api.listMusics(
        token = prefs.authToken,
        albumId = id,
        limit = 100
    )
}
