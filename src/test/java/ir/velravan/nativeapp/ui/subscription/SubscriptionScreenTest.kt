package ir.velravan.nativeapp.ui.subscription

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.PlaybackService
import ir.velravan.nativeapp.StandIn
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.MelodiApi
import kotlinx.coroutines.runBlocking
import ir.velravan.nativeapp.ui.components.SubscriptionPaywallSheet
import ir.velravan.stub.StubServer
import ir.velravan.stub.StubStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class SubscriptionScreenTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)
    private lateinit var server: StubServer
    private lateinit var controller: AppController

    /** Signs in through the stand-in's OTP (the app's API client) and draws the flow and the paywall as AppRoot does. */
    @Before fun setUp() {
        server = StandIn.start()
        // No playback here: the player's session service is left unbound.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
        // Robolectric's default network lacks INTERNET, which the app reads as offline.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        runBlocking {
            val prefs = AppPrefs(app)
            val api = MelodiApi()
            api.prepareBaseUrl(prefs.apiBaseUrl)
            api.requestOtp(MOBILE)
            prefs.authToken = api.loginOtp(MOBILE, server.lastOtp(MOBILE)!!, prefs.deviceId).accessToken
            prefs.mobile = MOBILE
        }
        controller = AppController(app)
        compose.setContent {
            if (controller.subscriptionOpen) SubscriptionScreen(controller)
            if (controller.paywallOpen) {
                SubscriptionPaywallSheet(controller::dismissPaywall, controller::subscribeFromPaywall, isPlus = controller.paywallForDownload)
            }
        }
        waitFor { controller.isAuthenticated && controller.profile != null }
    }

    @After fun tearDown() { server.stop() }

    private fun waitFor(what: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) { what() }
    private fun seen(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun <T> store(block: StubStore.() -> T): T = synchronized(server.store) { server.store.block() }
    private fun lastOrder() = store { orders.values.last() }
    private fun gatewayIntent() = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }

    private fun openAndBuy(plan: String? = null) {
        controller.openSubscription()
        seen("۹۹۰ هزار تومان")
        plan?.let(::click)
        click("خرید اشتراک")
        seen("مبلغ قابل پرداخت")
    }

    @Test
    fun payOpensTheGatewayAndUnpaidVerifyFailsThenRetry() {
        openAndBuy()
        click("پرداخت")
        seen("بررسی پرداخت")
        assertEquals("${server.baseUrl}/pay/${lastOrder().id}", gatewayIntent().dataString)
        click("بررسی پرداخت")
        seen("پرداخت تأیید نشد.")
        click("تلاش دوباره")
        click("پرداخت")
        seen("بررسی پرداخت")
        assertEquals("${server.baseUrl}/pay/${lastOrder().id}", gatewayIntent().dataString)
    }

    private companion object { const val MOBILE = "09121112233" }
}
