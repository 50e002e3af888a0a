package ir.velravan.nativeapp.ui.account

import android.app.Application
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.PlaybackService
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The compose rule needs ComponentActivity known to the package manager under Robolectric. */
fun withComponentActivity(compose: TestRule): TestRule = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // Robolectric has no binder for the media session service; the player runs without it.
            shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
            setOnline(true)
            base.evaluate()
        }
    }
}.around(compose)

/** What Robolectric's default network reports to NetworkMonitor: with or without internet. */
fun setOnline(online: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        if (online) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Signs in through the app's own API client and stores the token, as the login flow does. */
fun signIn(server: StubServer, mobile: String = "09120000001") = runBlocking {
    val prefs = AppPrefs(app)
    val api = MelodiApi()
    api.prepareBaseUrl(prefs.apiBaseUrl)
    api.requestOtp(mobile)
    prefs.authToken = api.loginOtp(mobile, server.lastOtp(mobile)!!, prefs.deviceId).accessToken
    prefs.mobile = mobile
}

fun userId(server: StubServer, mobile: String = "09120000001") = synchronized(server.store) { server.store.userByMobile(mobile)!!.id }

/** Idles the main looper and the composition until [what] holds; the network runs on IO threads meanwhile. */
fun ComposeContentTestRule.waitFor(what: () -> Boolean) {
    val end = System.nanoTime() + 20_000_000_000L
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (what()) return
        Thread.sleep(5)
    }
    throw AssertionError("condition not reached")
}

fun ComposeContentTestRule.waitForText(text: String) =
    waitFor { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun newController(): AppController = AppController(app)
