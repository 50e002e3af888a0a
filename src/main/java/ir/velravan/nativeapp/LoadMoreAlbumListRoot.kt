package ir.velravan.nativeapp

import org.json.JSONObject

/** صفحات بیشتر لیست آلبوم‌های یک برچسب. */
suspend fun AppController.loadMoreAlbumListRoot(tagId: String, nextPage: Int): JSONObject =
    api.listAlbums(prefs.authToken, tagId = tagId, limit = 100, pageIndex = nextPage)
