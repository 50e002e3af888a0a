/*
 * Searches for artists matching the query with the API's type-filtered general search and returns
 * the raw JSON, without requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.openArtistByNameRoot(clean: String): JSONObject {
    return api.generalSearchByType(clean, "artist")
}
