/*
 * Draws the subscription purchase flow on a full-screen surface. The content follows
 * controller.subscriptionStep: choosing a plan with an optional gift recipient, then an invoice
 * where a discount code is applied or removed, then checking the payment. Every action calls the
 * controller, and every value shown is read back from controller state. The screen itself keeps
 * only its scroll position. A header with a close button sits above the step, plus a back button
 * after the first step. An exit offer with a countdown can cover the whole screen.
 */
package ir.velravan.nativeapp.ui.subscription

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.PaymentStatus
import ir.velravan.nativeapp.SubscriptionStep
import ir.velravan.nativeapp.data.toPersianDigits
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/**
 * Fixed sample reviews listed under the purchase button on the plan step.
 */
private val reviews = listOf(
    Review("سارا", "کاربر پلاس", "بدون محدودیت گوش می‌دهم و آهنگ‌ها را دانلود می‌کنم."),
    Review("علی", "کاربر پلاس", "کیفیت بالای صدا ارزشش را دارد."),
)

/** The subscription flow over the app: plans, invoice with discount, then payment. */
@Composable
fun SubscriptionScreen(controller: AppController) {
    Surface(color = primary, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Close only calls requestSubscriptionExit. The exit overlay further down is drawn
                // only while the controller sets subscriptionExitOfferVisible.
                IconButton(onClick = controller::requestSubscriptionExit) {
                    Icon(Icons.Filled.Close, contentDescription = "بستن", tint = textMain)
                }
                Text("اشتراک پلاس", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The plan step has no back button, since no earlier step exists to return to.
                if (controller.subscriptionStep != SubscriptionStep.Purchase) {
                    IconButton(onClick = controller::backSubscription) {
                        Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = "بازگشت", tint = textMain)
                    }
                }
            }
            // A flow-wide error appears above whichever step is active.
            controller.subscriptionError?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp) }
            when (controller.subscriptionStep) {
                SubscriptionStep.Purchase -> PurchaseStep(controller)
                SubscriptionStep.Invoice -> InvoiceStep(controller)
                SubscriptionStep.Payment -> PaymentStep(controller)
            }
        }
        // Drawn after the scrolling column inside the same Surface, so it lies on top of the step
        // content and covers it.
        if (controller.subscriptionExitOfferVisible) ExitOffer(controller)
    }
}

@Composable
private fun PurchaseStep(controller: AppController) {
    // The spinner sits above the plans instead of replacing them, so plans already present stay
    // visible while loading.
    if (controller.subscriptionLoading) CircularProgressIndicator(color = secondary)
    controller.displaySubscriptionPlans.forEach { plan ->
        val selected = plan.id == controller.selectedSubscriptionPlanId
        Surface(
            color = if (selected) secondary.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.06f),
            border = BorderStroke(1.dp, if (selected) secondary else Color.Transparent),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { controller.selectSubscriptionPlan(plan.id) },
        ) {
            Column(Modifier.padding(14.dp)) {
                Text(plan.title, color = textMain, fontWeight = FontWeight.Bold)
                Text(plan.priceLabel, color = textMain, fontSize = 14.sp)
                // The per-month and discount labels are optional and are drawn only when the plan
                // has them.
                plan.perMonthLabel?.let { Text(it, color = textMain.copy(alpha = 0.7f), fontSize = 12.sp) }
                plan.discountBadgeTitle?.let { Text(it, color = secondary, fontSize = 12.sp) }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
        Text("هدیه به دیگری", color = textMain, modifier = Modifier.weight(1f))
        Switch(checked = controller.subscriptionGift, onCheckedChange = controller::toggleSubscriptionGift)
    }
    // The recipient field is shown only while the gift switch is on. Its text lives in the
    // controller, not in this composable.
    if (controller.subscriptionGift) {
        OutlinedTextField(
            value = controller.subscriptionRecipient,
            onValueChange = controller::updateSubscriptionRecipient,
            label = { Text("شماره موبایل گیرنده") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Disabled until a plan is chosen and while a submission is running, so the purchase can't be
    // sent twice in parallel.
    Button(
        onClick = { controller.purchaseSubscription(useSecondaryPrice = false) },
        enabled = controller.selectedSubscriptionPlanId != null && !controller.subscriptionSubmitting,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    ) { Text("خرید اشتراک") }
    reviews.forEach { review ->
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text("${review.name} · ${review.badge}", color = secondary, fontSize = 12.sp)
            Text(review.comment, color = textMain, fontSize = 13.sp)
        }
    }
}

@Composable
private fun InvoiceStep(controller: AppController) {
    // Draws nothing for this step until the controller holds an invoice.
    val invoice = controller.subscriptionInvoice ?: return
    Text(invoice.planTitle, color = textMain, fontWeight = FontWeight.Bold)
    Text(invoice.description, color = textMain.copy(alpha = 0.7f), fontSize = 13.sp)
    // grandTotal is turned into a string and then into Persian digits. No grouping separators are
    // added, so 150000 shows as six digits in a row.
    Text("مبلغ قابل پرداخت: ${invoice.grandTotal.toString().toPersianDigits()} ریال", color = textMain, modifier = Modifier.padding(vertical = 8.dp))
    // An applied code replaces the input row with the code and a remove button. Without one, the
    // input field and apply button are shown.
    if (invoice.appliedDiscountCode != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("کد تخفیف: ${invoice.appliedDiscountCode}", color = secondary, modifier = Modifier.weight(1f))
            TextButton(onClick = controller::removeSubscriptionDiscount) { Text("حذف کد") }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = controller.subscriptionDiscountInput,
                onValueChange = controller::updateSubscriptionDiscountInput,
                label = { Text("کد تخفیف") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Disabled while a discount check runs, so a second apply can't start before the first
            // returns.
            TextButton(onClick = controller::applySubscriptionDiscount, enabled = !controller.subscriptionDiscountLoading) { Text("اعمال") }
        }
    }
    controller.subscriptionInvoiceError?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp) }
    // Disabled while subscriptionPaying is set, so the pay request isn't started twice.
    Button(
        onClick = controller::paySubscription,
        enabled = !controller.subscriptionPaying,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    ) { Text("پرداخت") }
}

@Composable
private fun PaymentStep(controller: AppController) {
    val status = controller.paymentStatus
    // This when is an expression, so it must cover every PaymentStatus. Each status gets its own
    // message.
    Text(
        when (status) {
            PaymentStatus.Pending -> "پس از پرداخت در درگاه، پرداخت را بررسی کنید."
            PaymentStatus.Checking -> "در حال بررسی پرداخت…"
            PaymentStatus.Success -> "اشتراک شما فعال شد."
            PaymentStatus.Failed -> "پرداخت ناموفق بود."
        },
        color = textMain,
        modifier = Modifier.padding(vertical = 8.dp),
    )
    controller.paymentError?.let { Text(it, color = Color(0xFFF87171), fontSize = 13.sp) }
    when (status) {
        // Pending and Checking share one button, which is enabled only for Pending. A new check
        // can't start while one is running.
        PaymentStatus.Pending, PaymentStatus.Checking -> Button(
            onClick = controller::verifySubscriptionPayment,
            enabled = status == PaymentStatus.Pending,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("بررسی پرداخت") }
        // Failed offers a retry through retrySubscriptionPayment. Success offers the way home
        // through finishSubscriptionAndGoHome.
        PaymentStatus.Failed -> Button(onClick = controller::retrySubscriptionPayment, modifier = Modifier.fillMaxWidth()) { Text("تلاش دوباره") }
        PaymentStatus.Success -> Button(onClick = controller::finishSubscriptionAndGoHome, modifier = Modifier.fillMaxWidth()) { Text("بازگشت به خانه") }
    }
}

@Composable
private fun ExitOffer(controller: AppController) {
    // The dimmed box fills the whole Surface and centres the offer card over the steps.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Surface(color = primary, shape = RoundedCornerShape(18.dp), modifier = Modifier.padding(24.dp)) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("پیشنهاد ویژهٔ اشتراک سالانه", color = textMain, fontWeight = FontWeight.Bold)
                val seconds = controller.subscriptionExitOfferSecondsLeft
                // The seconds are split into minutes and seconds. With 125 left: 125 / 60 = 2 and
                // 125 % 60 = 5, formatted "02:05" before the digits are converted.
                Text("%02d:%02d".format(seconds / 60, seconds % 60).toPersianDigits(), color = secondary, fontSize = 20.sp)
                Button(onClick = controller::claimSubscriptionExitOffer) { Text("دریافت پیشنهاد") }
                TextButton(onClick = controller::dismissSubscriptionExitOffer) { Text("نه، ممنون") }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}
