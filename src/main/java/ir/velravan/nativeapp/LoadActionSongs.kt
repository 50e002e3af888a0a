package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.loadActionSongs(type: String): JSONObject {
    // Only the first 100 actions are requested, and no offset is sent.
    return api.listActions(
        authToken = prefs.authToken,
        type = type,
        excludeLyric = 0,
        limit = 100,
        sortBy = "createdAt"
    )
}
