/*
 * Sends the order id with the token to the pay endpoint and returns the JSON.
 */
package ir.velravan.nativeapp

import org.json.JSONObject

internal suspend fun AppController.verifySubscriptionOrder(orderId: String): JSONObject = api.payOrder(prefs.authToken, orderId)
