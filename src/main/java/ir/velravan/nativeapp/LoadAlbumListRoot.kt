/*
 * Loads one tag's album list through albumListByTag, inside requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.loadAlbumListRoot(tagId: String): JSONObject {
    return requestWithReconnect {
        albumListByTag(tagId)
    }
}
