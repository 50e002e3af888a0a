/*
 * Fetches one page of music play actions, 100 per page, sorted by createdAt, with isRecent sent as
 * the text "false".
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.requestRecentSongs(nextPage: Int): JSONObject {
    return api.listActions(
        prefs.authToken,
        type = "play_music",
        pageIndex = nextPage,
        limit = 100,
        sortBy = "createdAt",
        isRecent = "false"
    )
}
