package ir.velravan.nativeapp

import org.json.JSONObject

/** صفحات بیشتر آلبوم‌های هنرمند. */
suspend fun AppController.loadMoreArtistAlbumsRoot(id: String, nextPage: Int): JSONObject =
    api.listAlbums(prefs.authToken, limit = 100, artistId = id, pageIndex = nextPage)
