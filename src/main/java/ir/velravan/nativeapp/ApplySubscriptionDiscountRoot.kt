/*
 * Sends a discount code for the invoice's order to the API using the stored token.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.SubscriptionInvoiceData

import org.json.JSONObject

suspend fun AppController.applySubscriptionDiscountRoot(invoice: SubscriptionInvoiceData, code: String): JSONObject = api.applyOrderDiscount(prefs.authToken, invoice.orderId, code)
