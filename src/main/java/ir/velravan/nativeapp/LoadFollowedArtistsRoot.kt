package ir.velravan.nativeapp

import org.json.JSONObject

/** هنرمندان دنبال‌شدهٔ کاربر (`v0/follow`، `type=artist`). */
suspend fun AppController.loadFollowedArtistsRoot(uid: String): JSONObject =
    api.getJson(
        "v0/follow",
        mapOf(
            "user" to uid,
            "type" to "artist",
            "limit" to "100",
            "pageIndex" to "0",
        ),
        prefs.authToken,
    )
