/*
 * Fetches the product list behind the subscription plans as raw JSON, wrapped in
 * requestWithReconnect.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.subscriptionPlansRoot(): JSONObject {
    return requestWithReconnect { api.products() }
}
