package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.CommentItem
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.intOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(
    private val isTv: Boolean,
    private val scope: CoroutineScope,
    private val player: PlaybackController,
) {
    private var subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Pending
    private var subscriptionExitOfferTimer: Job? = null

    fun loadMoreAlbumList(tagId: String) {
        val key = albumListKey(tagId)
        val state = paging(key)
        // Skips while a page is in flight or after the last page. The snapshot taken here is also
        // what the catch block restores.
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging(key, state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val json = withContext(Dispatchers.IO) { fetchAlbumPage(tagId, nextPage) }
                val newItems = ContentRepository.parsePlaylists(json)
                // distinctBy keeps the first occurrence, so items already listed win over
                // duplicates from overlapping pages.
                albumList = (albumList + newItems).distinctBy { it.id }
                // A missing or non-positive totalItems keeps the previous total instead of
                // overwriting it.
                val total = json.intOrNull("totalItems")?.takeIf { it > 0 } ?: state.total
                // Album pages hold 100 items.
                val hasMore = pageHasMore(total, nextPage, 100, newItems.size)
                setPaging(key, PagingState(nextPage, total, false, hasMore))
            } catch (error: Exception) {
                albumListError = error.message ?: "خطا در بارگذاری آلبوم\u200cها"
                // The page number is not advanced on failure, so the next call retries the same
                // page.
                setPaging(key, state.copy(loading = false))
            }
        }
    }

    fun openCommentsSeeAll(title: String, comments: List<CommentItem>, anonymous: Boolean = true) {
        push(Route.CommentsSeeAllRoute(title, comments, anonymous))
        setPaging("seeall:comments", PagingState())
        seeAllError = null
        // Shows the comments passed in right away, before the fetch returns.
        seeAllComments = comments
        loadCommentsSeeAll(anonymous)
    }

    fun loadCommentsSeeAll(anonymous: Boolean) {
        setPaging("seeall:comments", PagingState())
        scope.launch {
            seeAllLoading = true
            seeAllError = null
            try {
                val json = withContext(Dispatchers.IO) { fetchCommentsSeeAll(anonymous) }
                val comments = ContentRepository.parseComments(json)
                // An empty response keeps those comments rather than blanking the list.
                if (comments.isNotEmpty()) seeAllComments = comments
                // Without totalItems, the count received becomes the total.
                val total = json.intOrNull("totalItems") ?: comments.size
                // The first comments request is page 0 at 20 per page, so loadMoreCommentsSeeAll
                // starts at page 1.
                setPaging(
                    "seeall:comments",
                    PagingState(
                        page = 0,
                        total = total,
                        hasMore = pageHasMore(total, 0, 20, comments.size),
                    ),
                )
            } catch (error: Exception) {
                seeAllError = error.message ?: "خطا در بارگذاری کامنت\u200cها"
            } finally {
                seeAllLoading = false
            }
        }
    }

    fun loadMoreCommentsSeeAll(anonymous: Boolean) {
        val state = paging("seeall:comments")
        if (state.loading || !state.hasMore) return
        scope.launch {
            setPaging("seeall:comments", state.copy(loading = true))
            try {
                val nextPage = state.page + 1
                val json = withContext(Dispatchers.IO) { fetchCommentsSeeAllPage(anonymous, nextPage) }
                val newComments = ContentRepository.parseComments(json)
                seeAllComments = (seeAllComments + newComments).distinctBy { it.id }
                val total = json.intOrNull("totalItems") ?: state.total
                val hasMore = pageHasMore(total, nextPage, 20, newComments.size)
                setPaging("seeall:comments", PagingState(nextPage, total, false, hasMore))
            } catch (error: Exception) {
                seeAllError = error.message ?: "خطا در بارگذاری کامنت\u200cها"
                setPaging("seeall:comments", state.copy(loading = false))
            }
        }
    }

    fun openTrendingSeeAll(period: TrendPeriod) {
        push(Route.TrendingSeeAllRoute(period))
        changeTrendPeriod(period)
    }

    fun openSubscription() {
        if (isTv) {
            showToast("خرید اشتراک در نسخه تلویزیون غیرفعال است.")
            return
        }
        if (!isAuthenticated()) {
            goToLogin()
            return
        }
        // Closes the full-screen player before the subscription flow opens.
        player.closeFullScreen()
        subscriptionOpen = true
        subscriptionStep = SubscriptionStep.Purchase
        subscriptionGift = false
        subscriptionRecipient = ""
        selectedSubscriptionPlanId = null
        subscriptionInvoice = null
        subscriptionDiscountInput = ""
        subscriptionDiscountLoading = false
        subscriptionInvoiceError = null
        paymentStatus = PaymentStatus.Pending
        paymentSummary = null
        paymentError = null
        // Each opening re-arms the exit offer, so it can be shown again.
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Pending
        subscriptionExitOfferVisible = false
        subscriptionExitOfferSecondsLeft = 600
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
        loadProfile()
        loadSubscriptionPlans()
    }

    fun closeSubscription() {
        subscriptionOpen = false
        subscriptionStep = SubscriptionStep.Purchase
        subscriptionInvoice = null
        subscriptionError = null
        subscriptionInvoiceError = null
        subscriptionDiscountInput = ""
        subscriptionExitOfferVisible = false
        subscriptionExitOfferTimer?.cancel()
        subscriptionExitOfferTimer = null
    }

    fun backSubscription() {
        if (subscriptionExitOfferVisible) {
            dismissSubscriptionExitOffer()
            return
        }
        // Leaving Purchase or Invoice shows the exit offer first unless its phase is Done. From
        // Payment, back always moves one step.
        if (subscriptionStep != SubscriptionStep.Payment &&
            subscriptionExitOfferPhase != SubscriptionExitOfferPhase.Done
        ) {
            showSubscriptionExitOffer()
            return
        }
        navigateBackSubscription()
    }

    private fun navigateBackSubscription() {
        // Each step goes back one. Purchase closes the flow.
        when (subscriptionStep) {
            SubscriptionStep.Purchase -> closeSubscription()
            SubscriptionStep.Invoice -> subscriptionStep = SubscriptionStep.Purchase
            SubscriptionStep.Payment -> subscriptionStep = SubscriptionStep.Invoice
        }
    }

    /**
     * Same decision as backSubscription.
     */
    fun requestSubscriptionExit() {
        if (subscriptionExitOfferVisible) {
            dismissSubscriptionExitOffer()
            return
        }
        if (subscriptionStep != SubscriptionStep.Payment &&
            subscriptionExitOfferPhase != SubscriptionExitOfferPhase.Done
        ) {
            showSubscriptionExitOffer()
        } else {
            navigateBackSubscription()
        }
    }

    private fun showSubscriptionExitOffer() {
        subscriptionExitOfferPhase = SubscriptionExitOfferPhase.Showing
        subscriptionExitOfferVisible = true
        subscriptionExitOfferSecondsLeft = 600
        // Cancels any earlier countdown so only one timer decrements the seconds.
        subscriptionExitOfferTimer?.cancel()
        // Counts the offer down once per second while it stays visible.
        subscriptionExitOfferTimer = scope.launch {
            // Stops once the offer is hidden or reaches 0. Starting at 600, this is at most ten
            // minutes.
            while (subscriptionExitOfferVisible && subscriptionExitOfferSecondsLeft > 0) {
                delay(1_000)
                // The offer may be hidden during the delay, so this checks again before
                // decrementing.
                if (subscriptionExitOfferVisible) {
                    subscriptionExitOfferSecondsLeft = (subscriptionExitOfferSecondsLeft - 1).coerceAtLeast(0)
                }
            }
        }
    }

}
