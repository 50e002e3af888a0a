/*
 * Fetches the first page of the user's playlists, at most 100, using the stored auth token.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.requestMyPlaylists(uid: String): JSONObject = api.listPlaylists(
    prefs.authToken,
    userId = uid,
    pageIndex = 0,
    limit = 100
)
