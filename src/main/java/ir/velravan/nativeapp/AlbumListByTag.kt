/*
 * Requests the first page, up to 100 albums, for one tag as raw JSON.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.albumListByTag(tagId: String): JSONObject {
    return api.listAlbums(
        token = prefs.authToken,
        tagId = tagId,
        limit = 100,
        pageIndex = 0
    )
}
