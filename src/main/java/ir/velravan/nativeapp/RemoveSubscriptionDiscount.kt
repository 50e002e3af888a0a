/*
 * Removes whatever discount is applied to a subscription invoice's order, the counterpart of
 * applyOrderDiscount.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.SubscriptionInvoiceData

import org.json.JSONObject

internal suspend fun AppController.removeSubscriptionDiscount(invoice: SubscriptionInvoiceData): JSONObject {
    return api.removeOrderDiscount(prefs.authToken, invoice.orderId)
}
