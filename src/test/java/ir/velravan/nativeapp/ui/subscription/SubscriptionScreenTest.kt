/*
 * Each test signs in with MOBILE, launches the app and waits for the profile, then goes through
 * the subscription screens and checks their texts and the orders that StubServer keeps. store()
 * runs a block under the same store lock the server's handlers use, and lastOrder takes the last
 * value of orders. Payment is followed through the Intent the app starts, and an order verifies
 * only after a test marks it paid in the store.
 */
package ir.velravan.nativeapp.ui.subscription

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.AppTestBase
import ir.velravan.nativeapp.ui.signIn
import ir.velravan.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Plans, order, discount, gift and payment as AppRoot shows them in MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class SubscriptionScreenTest : AppTestBase() {
    private lateinit var controller: AppController

    @Before fun signedIn() {
        signIn(server, MOBILE)
        controller = launch()
        waitUntil("profile") { controller.profile != null }
    }

    private fun seen(text: String) = waitFor(text)
    private fun click(text: String) = tap(text)
    private fun <T> store(block: StubStore.() -> T): T = synchronized(server.store) { server.store.block() }
    private fun lastOrder() = store { orders.values.last() }
    /**
     * Drains the activities Robolectric recorded as started until one has ACTION_VIEW; the
     * sequence ends at the first null, so first throws if no such Intent was started.
     */
    private fun gatewayIntent() = generateSequence { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity }
        .first { it.action == Intent.ACTION_VIEW }

    private fun openAndBuy(plan: String? = null) {
        controller.openSubscription()
        seen("۹۹۰ هزار تومان")
        plan?.let(::click)
        click("خرید اشتراک")
        seen("مبلغ قابل پرداخت")
    }

    @Test
    fun plansOrderAndDiscountCodes() {
        openAndBuy("سه ماهه")
        seen("۳۹۹۰۰۰۰ ریال")
        assertEquals(3_990_000L, lastOrder().grandTotal)
        rule.onNode(hasSetTextAction()).performTextReplacement("welcome10")
        click("اعمال")
        // 3,990,000 less 10 per cent (399,000) is 3,591,000, the total shown once the code is
        // applied.
        seen("۳۵۹۱۰۰۰ ریال")
        click("حذف کد")
        seen("۳۹۹۰۰۰۰ ریال")
        rule.onNode(hasSetTextAction()).performTextReplacement("NOPE")
        click("اعمال")
        seen("کد تخفیف معتبر نیست.")
    }

    @Test
    fun giftOrderIsForTheRecipientInThePlus98FormWithTheGiftDiscount() {
        controller.openSubscription()
        seen("۹۹۰ هزار تومان")
        // A gift is the annual plan.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        seen("شماره موبایل گیرنده")
        // Typed in the 09 form; the order must store it as +98 followed by the ten digits after
        // the leading 0.
        rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("09124445566")) }
        click("خرید اشتراک")
        seen("کد تخفیف: MELODIBOXSUB20")
        // The annual plan's 990 thousand toman is 9,900,000 rial, and 20 per cent off leaves
        // 7,920,000, the total shown here.
        seen("۷۹۲۰۰۰۰ ریال")
        assertEquals("+989124445566", lastOrder().payFor)
        assertEquals(9_900_000L, lastOrder().subTotal)
    }

    @Test
    fun payOpensTheGatewayAndUnpaidVerifyFailsThenRetry() {
        openAndBuy()
        click("پرداخت")
        seen("بررسی پرداخت")
        // The gateway Intent opens the server's /pay page for this order, the same URL form
        // StubServer's wallet charge route builds.
        assertEquals("${server.baseUrl}/pay/${lastOrder().id}", gatewayIntent().dataString)
        click("بررسی پرداخت")
        // The order is still unpaid, so verifying fails; paying again must open the same URL.
        seen("پرداخت تأیید نشد.")
        click("تلاش دوباره")
        click("پرداخت")
        seen("بررسی پرداخت")
        assertEquals("${server.baseUrl}/pay/${lastOrder().id}", gatewayIntent().dataString)
    }

    @Test
    fun paidOrderActivatesTheSubscriptionAndDownloadSkipsThePaywall() {
        waitUntil { controller.home != null }
        val song = controller.home!!.newSpecial.first()
        // Without a subscription this download opens the paywall, and its button leads into the
        // subscription screen.
        controller.downloadSong(song)
        click("مشاهده اشتراک پلاس")
        seen("۹۹۰ هزار تومان")
        click("خرید اشتراک")
        seen("مبلغ قابل پرداخت")
        click("پرداخت")
        seen("بررسی پرداخت")
        // Marks the order paid directly in the store, under its lock; StubServer's pay route
        // checks only this flag.
        store { lastOrder().paid = true }
        click("بررسی پرداخت")
        seen("اشتراک شما فعال شد.")
        waitUntil { controller.hasActiveSubscription }
        controller.downloadSong(song)
        // With the subscription active, the same download must no longer open the paywall.
        assertFalse(controller.paywallOpen)
    }

    @Test
    fun exitOfferClaimsTheAnnualOfferAndBackStepsOneAtATime() {
        openAndBuy("سه ماهه")
        rule.onNodeWithContentDescription("بستن").performClick()
        seen("پیشنهاد ویژهٔ اشتراک سالانه")
        click("دریافت پیشنهاد")
        seen("۴۹۹۰۰۰۰ ریال")
        assertEquals(4_990_000L, lastOrder().subTotal)
        click("پرداخت")
        seen("بررسی پرداخت")
        // Each back press goes one step, from payment to the order summary and then to the plan
        // list with its gift option; only then does close end the flow.
        rule.onNodeWithContentDescription("بازگشت").performClick()
        seen("مبلغ قابل پرداخت")
        rule.onNodeWithContentDescription("بازگشت").performClick()
        seen("هدیه به دیگری")
        rule.onNodeWithContentDescription("بستن").performClick()
        waitUntil { !controller.subscriptionOpen }
    }

    private companion object { const val MOBILE = "09121112233" }
}
