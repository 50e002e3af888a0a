/*
 * Uploads avatar bytes with their MIME type for the user and returns the raw JSON.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun AppController.uploadAvatarRoot(uid: String, bytes: ByteArray, mimeType: String): JSONObject = api.uploadAvatar(prefs.authToken, uid, bytes, mimeType)
