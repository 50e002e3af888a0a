/*
 * Subscription status; all defaults together describe an inactive plan with no details.
 */
package ir.velravan.nativeapp.data

data class SubscriptionInfo(
    val isActive: Boolean = false,
    val planTitle: String? = null,
    val endDate: String? = null,
    val daysRemaining: Int? = null,
)
