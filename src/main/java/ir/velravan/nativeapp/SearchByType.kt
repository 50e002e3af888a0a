/*
 * Searches the query under the API type mapped from the chosen tab, and sends no token.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.searchByType(clean: String, tab: SearchTab): JSONObject {
    val type = tab.apiType()
    return api.generalSearchByType(
        query = clean,
        type = type
    )
}
