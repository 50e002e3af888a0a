/*
 * Runs a typed search for one tab, wrapped in requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.fetchSearchTabRoot(clean: String, tab: SearchTab): JSONObject {
    return requestWithReconnect { searchByType(clean, tab) }
}
