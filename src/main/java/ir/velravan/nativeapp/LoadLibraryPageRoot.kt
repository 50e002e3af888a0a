package ir.velravan.nativeapp

import org.json.JSONObject

/** [loadLibraryPage]: دریافت صفحهٔ پلی‌لیست‌ها از طریق [requestWithReconnect]. */
suspend fun AppController.loadLibraryPageRoot(): JSONObject = requestWithReconnect {
    // The token is read inside the block, so every invocation fetches it anew.
    api.playlistPage(prefs.authToken)
}
