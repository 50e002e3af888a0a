package ir.velravan.nativeapp

import org.json.JSONObject

/**
 * Matches loadRecentPodcastsRoot except the action; keep their other arguments in step.
 */
suspend fun AppController.loadRecentSongsRoot(): JSONObject =
    api.listActions(
        token = prefs.authToken,
        action = "play_music",
        order = 0,
        count = 100,
        dir = "createdAt",
        absolute = "false"
    )
