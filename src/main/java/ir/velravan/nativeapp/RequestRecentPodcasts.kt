package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.requestRecentPodcasts(nextPage: Int): JSONObject {
    // Reads podcast play actions ungrouped, so each play is its own row; isRecent is sent as
    // text.
    return api.listActions(
        prefs.authToken,
        type = "play_podcast",
        pageIndex = nextPage,
        limit = 100,
        sortBy = "createdAt",
        isRecent = "false"
    )
}
