/*
 * Fetches the profile from the API using the stored auth token.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun AppController.fetchProfile(): JSONObject = api.profile(prefs.authToken)
