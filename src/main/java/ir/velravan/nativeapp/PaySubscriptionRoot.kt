/*
 * Pays a subscription invoice by charging the wallet with the stored token and the invoice's order
 * id and grand total.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.SubscriptionInvoiceData
import org.json.JSONObject

internal suspend fun AppController.paySubscriptionRoot(invoice: SubscriptionInvoiceData): JSONObject {
    return api.chargeWallet(prefs.authToken, invoice.orderId, invoice.grandTotal)
}
