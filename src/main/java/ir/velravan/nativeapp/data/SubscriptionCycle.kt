/*
 * Lists the four billing cycles; their ordinals follow declaration order, with Annual first.
 */
package ir.velravan.nativeapp.data

enum class SubscriptionCycle {
    Annual,
    SixMonth,
    Quarterly,
    Monthly,
}
