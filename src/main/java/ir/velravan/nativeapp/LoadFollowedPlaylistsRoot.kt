package ir.velravan.nativeapp

import org.json.JSONObject

/** پلی‌لیست‌های دنبال‌شدهٔ کاربر (`v0/follow`، `type=playlist`). */
suspend fun AppController.loadFollowedPlaylistsRoot(uid: String): JSONObject =
    api.getJson(
        "v0/follow",
        mapOf(
            "user" to uid,
            "type" to "playlist",
            "limit" to "100",
            "pageIndex" to "0",
        ),
        prefs.authToken,
    )
