package ir.velravan.nativeapp

import android.content.Context
import ir.velravan.nativeapp.data.SubscriptionCycle
import ir.velravan.nativeapp.data.SubscriptionPlan
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(private val context: Context) {
    private val prefs = context.getSharedPreferences("velravan-native", Context.MODE_PRIVATE)
    private val apiClient = ApiClient(prefs)
    private val player = PlaybackController(context)
    private var subscriptionExitOfferTimer: Job? = null
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the other timers or loads.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Pending
    private var playerCoverOfferTimer: Job? = null
    /**
     * Holds the indices 0 to 2 of checkpoints already fired for the current track.
     */
    private val playerCoverOfferTriggered = mutableSetOf<Int>()
    private var pendingAnnualDiscountClaim = false

    fun dismissSubscriptionExitOffer() {
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Done
        subscriptionExitOfferVisible = false
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
        closeSubscription()
    }

    fun claimSubscriptionExitOffer() {
        // Claims are ignored while a purchase is being submitted.
        if (subscriptionSubmitting) return
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Done
        subscriptionExitOfferVisible = false
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
        claimAnnualDiscountOffer(openPurchase = false)
    }

    fun syncPlayerCoverOffer(
        trackId: String?,
        positionSeconds: Int,
        durationSeconds: Int,
        isPlaying: Boolean,
        blocked: Boolean
    ) {
        // A null or blank track id returns before any reset, leaving the current offer state as it
        // is.
        val activeTrackId = trackId?.takeIf { it.isNotBlank() } ?: return
        // A new track clears the fired checkpoints and hides any offer still showing from the
        // previous track.
        if (playerCoverOfferTrackId != activeTrackId) {
            playerCoverOfferTrackId = activeTrackId
            playerCoverOfferTriggered.clear()
            dismissPlayerCoverOffer()
        }
        if (!isPlaying || blocked || playerCoverOfferVisible || !isPlayerCoverOfferEligible()) return

        // Unknown or zero duration falls back to 180 seconds, giving checkpoints 36, 90 and 144. A
        // 30-second track gives 15, 35 and 55, so the last two fall past the end and never fire.
        val duration = durationSeconds.takeIf { it > 0 } ?: 180
        // Checkpoints near 20%, 50% and 80% of the track, kept at least 20 seconds apart.
        val first = max(15, (duration * 0.2f).toInt())
        val second = max(first + 20, (duration * 0.5f).toInt())
        val checkpoints = listOf(
            first,
            second,
            max(second + 20, (duration * 0.8f).toInt())
        )
        // A checkpoint fires only within 4 seconds after it is reached.
        val dueCheckpoint = checkpoints.indices.firstOrNull { index ->
            index !in playerCoverOfferTriggered &&
                positionSeconds >= checkpoints[index] &&
                positionSeconds <= checkpoints[index] + 4
        } ?: return

        // The checkpoint is recorded before the offer shows, so each one fires at most once per
        // track, even if it is dismissed inside its 4-second window.
        playerCoverOfferTriggered += dueCheckpoint
        playerCoverOfferRenewal = hasActiveSubscription
        playerCoverOfferVisible = true
        playerCoverOfferSecondsLeft = 15
        playerCoverOfferTimer?.cancel()
        playerCoverOfferTimer = scope.launch {
            // This counts down from 15 once per second. Dismissing stops it early, and visibility
            // is checked again after each delay so a dismissed offer is not ticked.
            while (playerCoverOfferVisible && playerCoverOfferSecondsLeft > 0) {
                delay(1_000)
                if (playerCoverOfferVisible) {
                    playerCoverOfferSecondsLeft = (playerCoverOfferSecondsLeft - 1).coerceAtLeast(0)
                }
            }
            if (playerCoverOfferVisible) {
                playerCoverOfferVisible = false
            }
        }
    }

    private fun isPlayerCoverOfferEligible(): Boolean {
        if (!isAuthenticated()) return false
        if (profile == null) return false
        val subscription = profile?.subscription ?: return true
        // A missing days count is treated as 0, so an active subscription with unknown expiry
        // stays eligible.
        return !subscription.isActive || (subscription.daysRemaining ?: 0) < 30
    }

    fun dismissPlayerCoverOffer() {
        playerCoverOfferVisible = false
        playerCoverOfferTimer?.cancel()
        playerCoverOfferTimer = null
    }

    fun claimPlayerCoverOffer() {
        if (subscriptionSubmitting) return
        // Claiming from the player also ends the exit offer.
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Done
        dismissPlayerCoverOffer()
        claimAnnualDiscountOffer(openPurchase = true, fromPlayer = true)
    }

    private fun claimAnnualDiscountOffer(openPurchase: Boolean, fromPlayer: Boolean = false) {
        if (!isAuthenticated()) {
            if (fromPlayer) {
                player.closeFullScreen()
                goToLogin()
            } else {
                closeSubscription()
                goToLogin()
            }
            return
        }
        if (openPurchase) {
            player.closeFullScreen()
            subscriptionOpen = true
            subscriptionStep = SubscriptionStep.Purchase
            subscriptionInvoice = null
            selectedSubscriptionPlanId = null
            subscriptionError = null
            subscriptionInvoiceError = null
        }
        subscriptionGift = false
        subscriptionRecipient = ""
        subscriptionDiscountInput = ""
        // Only an annual plan with a product id can be bought at the secondary price.
        val annualPlan = subscriptionPlans.firstOrNull {
            it.cycle == SubscriptionCycle.Annual && !it.productId.isNullOrBlank()
        }
        // Without a purchasable annual plan, the claim is parked. A load already running resolves
        // it in its finally block, and otherwise a new load is started.
        if (annualPlan == null) {
            if (subscriptionLoading) {
                pendingAnnualDiscountClaim = true
            } else {
                pendingAnnualDiscountClaim = true
                loadSubscriptionPlans()
            }
            return
        }
        purchaseSubscription(useSecondaryPrice = true, planId = annualPlan.id)
    }

    fun loadSubscriptionPlans() {
        // Only one load runs at a time, and a second call simply returns.
        if (subscriptionLoading) return
        scope.launch {
            subscriptionLoading = true
            subscriptionError = null
            subscriptionCatalogWarning = null
            try {
                val remote = withContext(Dispatchers.IO) {
                    apiClient.request("/subscription/plans", auth = false)
                }
                val remotePlans = parseRemotePlans(remote)
                subscriptionPlans = mergePlans(fallbackPlans(), remotePlans)
                // On success, a plan the user already picked is kept.
                if (selectedSubscriptionPlanId == null) {
                    selectedSubscriptionPlanId = subscriptionPlans.firstOrNull { it.cycle == SubscriptionCycle.Annual }?.id
                        ?: subscriptionPlans.firstOrNull()?.id
                }
            } catch (caught: Exception) {
                subscriptionPlans = fallbackPlans()
                subscriptionCatalogWarning = "اتصال به سرور برای بارگذاری پلن ها برقرار نشد؛ قیمت های پیش فرض نمایش داده می شود."
                // On failure, the selection is always reset to the annual fallback plan.
                selectedSubscriptionPlanId = subscriptionPlans.firstOrNull { it.cycle == SubscriptionCycle.Annual }?.id
            } finally {
                subscriptionLoading = false
                // This runs after both success and failure. A parked claim is retried once, and a
                // toast is shown if there is still no purchasable annual plan.
                if (pendingAnnualDiscountClaim) {
                    pendingAnnualDiscountClaim = false
                    val annualPlan = subscriptionPlans.firstOrNull {
                        it.cycle == SubscriptionCycle.Annual && !it.productId.isNullOrBlank()
                    }
                    if (annualPlan != null) {
                        purchaseSubscription(useSecondaryPrice = true, planId = annualPlan.id)
                    } else {
                        showToast("پلن اشتراک سالانه در دسترس نیست.")
                    }
                }
            }
        }
    }

    private fun fallbackPlans(): List<SubscriptionPlan> = listOf(
        SubscriptionPlan(
            id = "plan-annual",
            cycle = SubscriptionCycle.Annual,
            label = "یک ساله",
            primaryPriceLabel = "۹۹۹ هزار تومان",
            monthlyEquivalentLabel = "معادل ماهی ۸۳ هزار تومان"
        ),
        SubscriptionPlan(
            id = "plan-six-month",
            cycle = SubscriptionCycle.SixMonth,
            label = "شش ماهه",
            primaryPriceLabel = "۴۹۹ هزار تومان",
            secondaryPriceLabel = "۷۸۰ هزار تومان",
            monthlyEquivalentLabel = "معادل ماهی ۸۳ هزار تومان",
            badge = "پیشنهاد ویژه"
        ),
        SubscriptionPlan(
            id = "plan-quarterly",
            cycle = SubscriptionCycle.Quarterly,
            label = "سه ماهه",
            primaryPriceLabel = "۲۹۹ هزار تومان",
            monthlyEquivalentLabel = "معادل ماهی ۱۰۰ هزار تومان"
        ),
        SubscriptionPlan(
            id = "plan-monthly",
            cycle = SubscriptionCycle.Monthly,
            label = "یک ماهه",
            primaryPriceLabel = "۹۹ هزار تومان"
        )
    )

}
