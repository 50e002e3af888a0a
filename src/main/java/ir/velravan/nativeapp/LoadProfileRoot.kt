/*
 * Fetches profile JSON with the auth token, without requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun AppController.loadProfileRoot(): JSONObject =
    api.profile(prefs.authToken)
