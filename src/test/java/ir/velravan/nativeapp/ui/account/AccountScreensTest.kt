/*
 * Drives the account screens, profile editing with an avatar upload, device sessions, the download
 * gate and the support web page through an AppController backed by the StubServer that
 * StandIn.start returns. Each test calls start first: it starts the server, signs a user in
 * through the app's API when asked, and only then builds the controller, while tearDown stops the
 * server. Screens are composed directly with setContent. The kit's waitFor idles the main looper
 * and the composition while network work runs on other threads, and store reads or changes server
 * state under the store's lock.
 */
package ir.velravan.nativeapp.ui.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.AppScreen
import ir.velravan.nativeapp.Route
import ir.velravan.nativeapp.StandIn
import ir.velravan.nativeapp.ui.support.SupportChatScreen
import ir.velravan.stub.StubServer
import ir.velravan.stub.StubStore
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class AccountScreensTest {
    /**
     * Handed to withComponentActivity, which registers the activity, marks the playback service
     * unbindable and reports the network online before this rule starts.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = withComponentActivity(compose)
    private lateinit var server: StubServer
    private lateinit var controller: AppController

    /**
     * Order matters: signIn writes the token and mobile into AppPrefs before newController runs,
     * so the controller is built only after the token is stored.
     */
    private fun start(signedIn: Boolean) {
        server = StandIn.start()
        if (signedIn) signIn(server)
        controller = newController()
    }

    @After fun tearDown() { server.stop() }

    /**
     * Runs block with the store's monitor held, so test reads and writes are serialized with any
     * other code that synchronizes on the same store object.
     */
    private fun <T> store(block: StubStore.() -> T): T = synchronized(server.store) { server.store.block() }

    @Test
    fun guestSeesTheLoginEntry() {
        start(signedIn = false)
        controller.continueAsGuest()
        compose.setContent { AccountScreen(controller) }
        compose.onNodeWithText("ورود / ثبت‌نام").performClick()
        // waitFor throws an AssertionError after 20 seconds if the screen never becomes Login.
        compose.waitFor { controller.screen == AppScreen.Login }
    }

    @Test
    fun profileShowsEditSavesAndAvatarUploads() {
        start(signedIn = true)
        // One composition hosts both screens and switches on currentRoute, so moving to
        // AccountEdit and back shows up without calling setContent again.
        compose.setContent { if (controller.currentRoute == Route.AccountEdit) AccountEditScreen(controller) else AccountScreen(controller) }
        compose.waitForText("مریم")
        compose.onNodeWithText("ویرایش پروفایل").performClick()
        // The edit form counts as loaded once exactly four text-input nodes exist; the indexes 1
        // and 2 used below depend on that field order.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 4 }
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("مریم احمدی")
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("شیراز")
        compose.onNodeWithText("ذخیره تغییرات").performClick()
        val uid = userId(server)
        // Success is judged from the store, not the UI: both edited values must be saved on this
        // user's record.
        compose.waitFor { store { users[uid]!!.city == "شیراز" && users[uid]!!.name == "مریم احمدی" } }
        // The system picker answers with a picture; its bytes go up through the controller.
        val picture = Uri.parse("content://test/avatar.png")
        // Robolectric's content resolver serves these three bytes whenever the app opens the
        // picture Uri.
        shadowOf(app.contentResolver).registerInputStream(picture, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        compose.onNodeWithText("تغییر تصویر").performClick()
        // The click must start an ACTION_GET_CONTENT intent for a result; receiveResult then
        // returns RESULT_OK with the picture Uri, just as a finished pick would.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        // The upload counts as done once the pending avatar URL contains the server's upload path
        // and the store holds exactly one media entry.
        compose.waitFor { controller.pendingAvatarUrl?.contains("/media/upload/") == true }
        assertEquals(1, store { media.size })
    }

    @Test
    fun devicesListRevokeOneThenAllOthers() {
        start(signedIn = true)
        val uid = userId(server)
        // Two extra sessions for the same user sit beside the one from signIn, so three devices
        // are listed and exactly one of them is current.
        store { repeat(2) { sessions["other$it"] = StubStore.Session("other$it", uid, "d$it", "Mozilla/5.0 (iPhone)", "10.0.0.$it", clock()) } }
        compose.setContent { AccountDevicesScreen(controller) }
        compose.waitFor { controller.devices.size == 3 }
        assertEquals(1, controller.devices.count { it.isCurrent })
        // The first sign-out button must revoke one other session, leaving two devices and one
        // revoked session; the bulk action then leaves only the current session active.
        compose.onAllNodesWithText("خروج")[0].performClick()
        compose.waitFor { controller.devices.size == 2 }
        assertEquals(1, store { sessions.values.count { it.user == uid && it.revoked } })
        compose.onNodeWithText("خروج از همه دستگاه‌های دیگر").performClick()
        compose.waitFor { controller.devices.size == 1 }
        assertEquals(1, store { activeSessions(uid).size })
    }

    @Test
    fun downloadAsksGuestToLogInAndOpensThePaywallWithoutSubscription() {
        start(signedIn = false)
        // The guest controller needs home data first, because the song to download is taken from
        // newSpecial.
        compose.waitFor { controller.home != null }
        val song = controller.home!!.newSpecial.first()
        // As a guest, a download only raises loginPrompt. After signIn a second controller is
        // built, and that signed-in member gets the paywall while downloadedSongs stays empty.
        controller.downloadSong(song)
        assertNotNull(controller.loginPrompt)
        signIn(server)
        val member = newController()
        compose.waitFor { member.profile != null }
        member.downloadSong(song)
        assertTrue(member.paywallOpen)
        assertTrue(member.downloadedSongs.isEmpty())
    }

    @Test
    fun supportChatOpensTheSupportPage() {
        start(signedIn = false)
        compose.setContent { SupportChatScreen(controller) }
        compose.waitForIdle()
        // The support screen hosts an Android WebView; findWebView searches the activity's view
        // tree for it, and its shadow reports the URL it last loaded.
        val web = findWebView(compose.activity.window.decorView)!!
        assertEquals("https://app.example/api-user/chat.php", shadowOf(web).lastLoadedUrl)
    }

    /**
     * Depth-first search: returns the view if it is a WebView, otherwise the first match among a
     * ViewGroup's children in child order, otherwise null.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
