/*
 * Fetches featured search playlists, passing no auth token, through requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun AppController.loadSearchFeaturedRoot(): JSONObject =
    requestWithReconnect { api.searchFeaturedPlaylists() }
