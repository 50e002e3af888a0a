package ir.velravan.nativeapp

import org.json.JSONObject

/** صفحات بیشتر فعالیت‌های کاربر، مرتب‌شده بر اساس `createdAt`. */
suspend fun AppController.loadMoreActionSongsRoot(type: String, nextPage: Int): JSONObject =
    api.listActions(prefs.authToken, type = type, pageIndex = nextPage, limit = 100, sortBy = "createdAt")
