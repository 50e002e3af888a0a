/*
 * Sends the follow toggle for a playlist detail with the stored token.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.PlaylistDetail

internal suspend fun AppController.togglePlaylistFollowRequest(detail: PlaylistDetail): Boolean = api.togglePlaylistFollow(prefs.authToken, detail.id)
