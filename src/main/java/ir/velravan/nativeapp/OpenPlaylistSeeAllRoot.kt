/*
 * Lists playlists for a tag and music subtype using the stored auth token, with the limit fixed at
 * 100, inside requestWithReconnect.
 */
package ir.velravan.nativeapp

internal suspend fun AppController.openPlaylistSeeAllRoot(
    tagId: String,
    musicSubType: String,
    hundred: Boolean,
) = requestWithReconnect {
    api.listPlaylists(
        token = prefs.authToken,
        musicSubType = musicSubType,
        tagId = tagId,
        limit = 100,
        hundred = hundred,
    )
}
