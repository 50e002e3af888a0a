/*
 * Lists the first 100 play_podcast actions, sorted by createdAt, passing isRecent as "false".
 */
package ir.velravan.nativeapp

import org.json.JSONObject

suspend fun AppController.loadRecentPodcastsRoot(): JSONObject =
    api.listActions(
        token = prefs.authToken,
        type = "play_podcast",
        pageIndex = 0,
        limit = 100,
        sortBy = "createdAt",
        isRecent = "false"
    )
