package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.PaymentSummary
import ir.velravan.nativeapp.data.SubscriptionCycle
import ir.velravan.nativeapp.data.SubscriptionInvoiceData
import ir.velravan.nativeapp.data.SubscriptionPlan
import ir.velravan.nativeapp.data.doubleOrNull
import ir.velravan.nativeapp.data.objOrNull
import ir.velravan.nativeapp.data.stringOrNull
import ir.velravan.nativeapp.data.unwrapData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later purchases, and
     * Main.immediate runs the state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var pendingPaymentOrderId: String? = null

    // Turns a local mobile number starting with 0 into the +98 international form.
    private fun normalizeRecipient(value: String): String {
        val trimmed = value.trim()
        // For example, "0912…" becomes "+98912…". Input already starting with "+", or with any
        // other prefix, is returned unchanged.
        return if (trimmed.startsWith("+")) trimmed else if (trimmed.startsWith("0")) "+98${trimmed.drop(1)}" else trimmed
    }

    fun purchaseSubscription(useSecondaryPrice: Boolean, planId: String? = null) {
        // An explicit planId takes precedence over the selected plan. If neither resolves, the
        // method returns without feedback.
        val plan = planId?.let { id -> subscriptionPlans.firstOrNull { it.id == id } } ?: selectedSubscriptionPlan ?: return
        val productId = plan.productId?.takeIf { it.isNotBlank() } ?: run {
            showToast("این پلن در حال حاضر قابل خرید نیست.")
            return
        }
        if (subscriptionGift && subscriptionRecipient.isBlank()) {
            showToast("نام کاربری یا شماره موبایل گیرنده را وارد کنید.")
            return
        }
        scope.launch {
            subscriptionSubmitting = true
            subscriptionInvoiceError = null
            try {
                // A blank recipient is sent as null. Otherwise it is normalized to the +98 form.
                val root = withContext(Dispatchers.IO) { repository.purchaseProduct(productId, subscriptionRecipient.trim().takeIf { it.isNotBlank() }?.let(::normalizeRecipient)) }
                val data = unwrapData(root)
                // error() throws here, so the catch below shows this message as the toast.
                val orderId = data.stringOrNull("id") ?: data.stringOrNull("_id") ?: error("سفارش از سرور دریافت نشد.")
                val discount = data.objOrNull("discount")
                // Amounts arrive as doubles and are truncated to Long. A missing field counts as
                // 0.
                var grandTotal = data.doubleOrNull("grandTotal")?.toLong() ?: 0L
                var discountAmount = discount?.doubleOrNull("discountAmount")?.toLong() ?: 0L
                var discountCode = discount?.stringOrNull("code")
                val isAnnualYearlyPlan = useSecondaryPrice && plan.cycle == SubscriptionCycle.Annual
                // The annual plan at the secondary price skips the gift call, and its totals come
                // from fixed values below.
                if (subscriptionGift && !isAnnualYearlyPlan) {
                    val giftRoot = withContext(Dispatchers.IO) { repository.purchaseSubscriptionGift(orderId) }
                    val gift = unwrapData(giftRoot)
                    val giftDiscount = gift.objOrNull("discount")
                    discountCode = giftDiscount?.stringOrNull("code") ?: "MELODIBOXSUB20"
                    giftDiscount?.doubleOrNull("discountAmount")?.let { discountAmount = it.toLong() }
                    // The gift total replaces the order total only when it is positive.
                    gift.doubleOrNull("grandTotal")?.toLong()?.takeIf { it > 0 }?.let { grandTotal = it }
                }
                val payableTotal = if (isAnnualYearlyPlan) 4_990_000L else grandTotal
                // 9_900_000 − 4_990_000 = 4_910_000 shown as saved. The result never goes below 0.
                val savedAmount = if (isAnnualYearlyPlan) (9_900_000L - payableTotal).coerceAtLeast(0L) else discountAmount
                val invoice = SubscriptionInvoiceData(orderId, plan.title, plan.cycle, payableTotal, data.stringOrNull("description") ?: plan.title, data.stringOrNull("createdAt"), discountCode, savedAmount, isAnnualYearlyPlan)
                subscriptionInvoice = invoice
                subscriptionOpen = true
                subscriptionStep = SubscriptionStep.Invoice
                // This is set only after the invoice is built, so a failed order leaves the
                // previous id.
                pendingPaymentOrderId = orderId
                paymentSummary = PaymentSummary(orderId, invoice.description, payableTotal, invoice.createdAt, data.stringOrNull("status"))
            } catch (exception: Exception) {
                subscriptionInvoiceError = exception.message ?: "ایجاد سفارش انجام نشد."
                showToast(subscriptionInvoiceError.orEmpty())
            } finally { subscriptionSubmitting = false }
        }
    }

    fun applySubscriptionDiscount() {
        val invoice = subscriptionInvoice ?: return
        val code = subscriptionDiscountInput.trim()
        if (code.isBlank()) { showToast("لطفاً کد تخفیف را وارد کنید."); return }
        scope.launch {
            subscriptionDiscountLoading = true
            subscriptionInvoiceError = null
            try {
                val data = unwrapData(withContext(Dispatchers.IO) { repository.applyDiscountCode(invoice.id, code) })
                // If the response has no total, the current invoice total is kept.
                val total = data.doubleOrNull("grandTotal")?.toLong() ?: invoice.grandTotal
                val discount = data.objOrNull("discount")
                // The typed code is the fallback when the response carries none.
                subscriptionInvoice = invoice.copy(grandTotal = total, code = discount?.stringOrNull("code") ?: code, discountAmount = discount?.doubleOrNull("discountAmount")?.toLong() ?: invoice.discountAmount)
                paymentSummary = paymentSummary?.copy(amount = total)
                showToast("کد تخفیف اعمال شد.")
            } catch (exception: Exception) {
                subscriptionInvoiceError = exception.message ?: "کد تخفیف معتبر نیست."
                showToast(subscriptionInvoiceError.orEmpty())
            } finally { subscriptionDiscountLoading = false }
        }
    }
}
