/*
 * Starts a subscription purchase for a plan with the stored auth token, optionally as a gift for
 * another user.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.SubscriptionCycle
import ir.velravan.nativeapp.data.SubscriptionPlan

/**
 * A plan with no productId is sent as an empty string, and payFor is non-null only when
 * subscriptionGift is set.
 */
internal suspend fun AppController.purchaseSubscriptionRoot(
    plan: SubscriptionPlan,
    useSecondaryPrice: Boolean
) = api.purchaseSubscription(
    token = prefs.authToken,
    productId = plan.productId.orEmpty(),
    payFor = if (subscriptionGift) normalizeRecipient(subscriptionRecipient) else null,
    // The secondary price only applies to annual plans
    useSecondaryPrice = useSecondaryPrice && plan.cycle == SubscriptionCycle.Annual
)
