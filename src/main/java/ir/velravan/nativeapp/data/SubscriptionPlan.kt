/*
 * Immutable subscription plan whose prices are held as display strings, not numbers.
 */
package ir.velravan.nativeapp.data

/**
 * Only id, cycle, title and priceLabel are required; the rest default to null.
 */
data class SubscriptionPlan(
    val id: String,
    val productId: String? = null,
    val cycle: SubscriptionCycle,
    val title: String,
    val priceLabel: String,
    val originalPriceLabel: String? = null,
    val secondaryPriceLabel: String? = null,
    val perMonthLabel: String? = null,
    val discountBadgeTitle: String? = null
)
