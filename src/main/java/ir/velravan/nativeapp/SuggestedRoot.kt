/*
 * Fetches songs similar to the given one, calling the API directly without requestWithReconnect.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song
import org.json.JSONObject

internal suspend fun AppController.suggestedRoot(song: Song): JSONObject {
    return api.similarMusics(song.id, prefs.authToken)
}
