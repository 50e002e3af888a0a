package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * Same query as loadRecentSongsRoot; only the action differs (play_podcast), capped at 100.
 */
suspend fun AppController.loadRecentPodcastsRoot(): JSONObject =
    api.listActions(
        token = prefs.authToken,
        action = "play_podcast",
        order = 0,
        count = 100,
        dir = "createdAt",
        absolute = "false"
    )
