/*
 * Immutable invoice record for one subscription order.
 */
package ir.velravan.nativeapp.data

/**
 * Omitted discount fields mean no code, a zero discount and no discounted offer.
 */
data class SubscriptionInvoiceData(
    val orderId: String,
    val planTitle: String,
    val planCycle: SubscriptionCycle,
    val grandTotal: Long,
    val description: String,
    val createdAt: String? = null,
    val appliedDiscountCode: String? = null,
    val discountAmount: Long = 0,
    val isDiscountedOffer: Boolean = false
)
