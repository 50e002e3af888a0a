/*
 * Fetches podcast page JSON with the auth token through requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun AppController.loadPodcastsRoot(): JSONObject =
    requestWithReconnect { api.podcastPage(prefs.authToken) }
