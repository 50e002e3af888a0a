package ir.velravan.nativeapp

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.velravan.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The app started the way a user starts it: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: StubServer
    private lateinit var service: ServiceController<PlaybackService>

    @Before fun start() {
        server = StandIn.start()
        service = AppHost.prepare()
    }

    @After fun stop() {
        service.destroy()
        server.stop()
    }

    private fun launch(activity: Class<out Activity> = MainActivity::class.java): ActivityScenario<Activity> =
        ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), activity))

    // The clock is stepped by hand: spinners and carousels animate forever, so Compose is never idle.
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.mainClock.advanceTimeBy(100)
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startsOnHomeAndTheBottomTabsSwitch() {
        rule.mainClock.autoAdvance = false
        launch().use {
            waitFor("جست\u200cوجو")
            rule.onNodeWithText("جست\u200cوجو").performClick()
            waitFor("جست و جو")
            rule.onNodeWithText("پادکست").performClick()
            rule.onNodeWithText("حساب").performClick()
        }
    }
}
