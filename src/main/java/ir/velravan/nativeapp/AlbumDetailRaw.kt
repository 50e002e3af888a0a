package ir.velravan.nativeapp

import org.json.JSONObject

private suspend fun AppController.albumDetailRaw(id: String): JSONObject {
    // Sends the current auth token directly, without requestWithReconnect.
    return api.albumDetail(
        id = id,
        authToken = prefs.authToken
    )
}
