/*
 * Unfollows an artist by sending the artist follow toggle with the token.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.ArtistItem

internal suspend fun AppController.unfollowFollowedArtistRequest(artist: ArtistItem): Boolean = api.toggleArtistFollow(prefs.authToken, artist.id)
