package ir.velravan.nativeapp.data

/** The order shown on the payment step of the subscription flow. */
data class PaymentSummary(
    val orderId: String = "",
    val description: String = "",
    val grandTotal: Long = 0,
    val createdAt: String? = null,
    val status: String? = null,
)
