package ir.velravan.nativeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.PaymentSummary
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.data.SubscriptionInvoiceData
import ir.velravan.nativeapp.data.doubleOrNull
import ir.velravan.nativeapp.data.stringOrNull
import ir.velravan.nativeapp.data.unwrapData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppController(
    private val appContext: Context,
    internal val scope: CoroutineScope,
    private val player: PlaybackController
) {
    companion object

    private var pendingPaymentOrderId: String? = null

    fun removeSubscriptionDiscount() {
        val invoice = subscriptionInvoice ?: return
        scope.launch {
            subscriptionDiscountLoading = true
            try {
                val json = withContext(Dispatchers.IO) { requestDiscountRemoval(invoice) }
                val unwrapped = unwrapData(json)
                // A missing grandTotal keeps the old total. toLong() truncates, so 12000.7 becomes
                // 12000.
                val updated = doubleOrNull(unwrapped, "grandTotal")?.toLong() ?: invoice.grandTotal
                subscriptionInvoice = invoice.copy(grandTotal = updated, discountCode = null, discountAmount = 0L)
                paymentSummary = paymentSummary?.copy(grandTotal = updated)
                showToast("کد تخفیف حذف شد.")
            } catch (e: Exception) {
                showToast(e.message ?: "حذف کد تخفیف انجام نشد.")
            } finally {
                subscriptionDiscountLoading = false
            }
        }
    }

    fun paySubscription() {
        val invoice = subscriptionInvoice ?: return
        scope.launch {
            subscriptionPaying = true
            subscriptionInvoiceError = null
            try {
                val json = withContext(Dispatchers.IO) { requestPayment(invoice) }
                val paymentUrl = findPaymentUrl(json)
                if (paymentUrl.isNullOrBlank()) throw IllegalStateException("لینک درگاه پرداخت دریافت نشد.")
                // The order id is stored only once a usable gateway URL exists, so a later
                // verification checks the order that was actually sent to the gateway.
                pendingPaymentOrderId = invoice.orderId
                paymentStatus = PaymentStatus.Pending
                // An existing summary is kept. One is built from the invoice only when none
                // exists.
                paymentSummary = paymentSummary ?: PaymentSummary(invoice.orderId, invoice.description, invoice.grandTotal, invoice.createdAt)
                subscriptionStep = SubscriptionStep.Payment
                // A failure to open the browser is only reported. The step stays on Payment so the
                // user can still verify or retry.
                runCatching {
                    val uri = Uri.parse(paymentUrl)
                    // NEW_TASK is required because the activity is started from a plain Context,
                    // not from an Activity.
                    appContext.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure {
                    showToast("مرورگر برای پرداخت باز نشد.")
                }
            } catch (e: Exception) {
                subscriptionInvoiceError = e.message ?: "اتصال به درگاه پرداخت انجام نشد."
                showToast(subscriptionInvoiceError ?: "")
            } finally {
                subscriptionPaying = false
            }
        }
    }

    // Looks for an http link under the known keys, first in the unwrapped payload, then in a nested "data" value.
    private fun findPaymentUrl(json: JSONObject): String? {
        val keys = listOf("paymentUrl", "redirectUrl", "gatewayUrl", "url", "payUrl")
        val root = unwrapData(json)
        // Keys are tried in list order. For each key, the unwrapped payload wins over the raw
        // response, and only values starting with "http" count.
        keys.forEach { key ->
            (stringOrNull(root, key) ?: stringOrNull(json, key))
                ?.takeIf { it.isNotBlank() && it.startsWith("http") }?.let { return it }
        }
        val data = root.opt("data")
        if (data is String && data.startsWith("http")) return data
        if (data is JSONObject) {
            keys.forEach { key ->
                stringOrNull(data, key)?.takeIf { it.isNotBlank() && it.startsWith("http") }?.let { return it }
            }
        }
        return null
    }

    fun verifySubscriptionPayment() {
        // The order sent to the gateway takes precedence over the current invoice. With neither
        // set, nothing happens.
        val orderId = pendingPaymentOrderId ?: subscriptionInvoice?.orderId ?: return
        scope.launch {
            paymentStatus = PaymentStatus.Checking
            paymentError = null
            try {
                withContext(Dispatchers.IO) { confirmPayment(orderId) }
                paymentStatus = PaymentStatus.Success
                loadProfile()
            } catch (e: Exception) {
                paymentStatus = PaymentStatus.Failed
                paymentError = e.message ?: "پرداخت ناموفق بود."
            }
        }
    }

    fun retrySubscriptionPayment() {
        // The pending order id is kept, so a later verification can still check the earlier order.
        subscriptionStep = SubscriptionStep.Invoice
        paymentStatus = PaymentStatus.Pending
        paymentError = null
    }

    fun finishSubscriptionAndGoHome() {
        closeSubscription()
        mainTab = MainTab.Home
        detailStack = emptyList()
        loadHome()
    }

    fun playPlaylistById(id: String) {
        scope.launch {
            try {
                val songs = ContentRepository.parseSongs(withContext(Dispatchers.IO) { loadPlaylistPage(id) })
                if (songs.isNotEmpty()) playSongs(songs) else showToast("آهنگی برای پخش پیدا نشد.")
            } catch (e: Exception) {
                showToast(e.message ?: "خطا در پخش پلی‌لیست")
            }
        }
    }

    fun playSong(song: Song, from: List<Song> = listOf(song)) {
        if (from.isEmpty()) {
            player.playSingle(song)
        } else {
            // A song that is not in the list gives -1, which is clamped so playback starts at the
            // first item.
            val index = from.indexOfFirst { it.id == song.id }.coerceAtLeast(0)
            player.playFromList(from, index)
        }
    }

    fun playSongs(songs: List<Song>) {
        if (songs.isEmpty()) return
        player.playFromList(songs, 0)
    }
}
