/*
 * Fetches the featured search playlists as a raw JSON object, wrapped in requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.searchFeaturedRoot(): JSONObject {
    return requestWithReconnect { api.searchFeaturedPlaylists() }
}
