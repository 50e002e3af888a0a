/*
 * Toggles following an artist through the API, sending the stored auth token.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ArtistDetail

suspend fun AppController.artistFollowRequest(detail: ArtistDetail): Boolean {
    return api.toggleArtistFollow(prefs.authToken, detail.id)
}
