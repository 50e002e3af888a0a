/*
 * Lists the first 100 play_music actions sorted by createdAt; only the type differs from
 * loadRecentPodcastsRoot.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun AppController.loadRecentSongsRoot(): JSONObject =
    api.listActions(
        token = prefs.authToken,
        type = "play_music",
        pageIndex = 0,
        limit = 100,
        sortBy = "createdAt",
        isRecent = "false"
    )
