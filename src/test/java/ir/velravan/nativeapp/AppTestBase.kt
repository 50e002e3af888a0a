package ir.velravan.nativeapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * The app started the way a user starts it: an activity (MainActivity unless told) against the
 * stand-in server, with the host's part from [AppHost]. The clock is stepped by hand: spinners and
 * carousels animate forever, so Compose is never idle on its own.
 */
abstract class AppTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    protected lateinit var server: StubServer
    private lateinit var service: ServiceController<PlaybackService>
    private val scenarios = mutableListOf<ActivityScenario<Activity>>()
    private val controllers = mutableListOf<AppController>()
    protected val prefs get() = AppPrefs(ApplicationProvider.getApplicationContext())

    @Before fun startHost() {
        server = StandIn.start()
        // Songs long enough not to end, and the queue not to move on, while a test looks at them.
        server.store.wavSeconds = 120
        service = AppHost.prepare()
        rule.mainClock.autoAdvance = false
    }

    @After fun stopHost() {
        // The player outlives the activity: stop it, so nothing plays into the next test.
        controllers.forEach { it.player.stopAndClear() }
        scenarios.forEach { it.close() }
        service.destroy()
        server.stop()
    }

    /** Starts [activity] and answers the controller it built; [introSeen] stands for a user who has finished the intro before. */
    protected fun launch(activity: Class<out Activity> = MainActivity::class.java, introSeen: Boolean = true): AppController {
        prefs.introSeen = introSeen
        scenarios.forEach { it.close() }
        val scenario = ActivityScenario.launch<Activity>(Intent(ApplicationProvider.getApplicationContext(), activity))
        scenarios += scenario
        var controller: AppController? = null
        scenario.onActivity { controller = (it as? MainActivity)?.controller ?: (it as TvMainActivity).controller }
        return controller!!.also { controllers += it }
    }

    protected fun waitUntil(what: String = "", condition: () -> Boolean) = try {
        rule.waitUntil(20_000) {
            rule.mainClock.advanceTimeBy(100)
            // The looper's clock moves with Compose's: the player's thread times its work by it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(PlaybackEngine.player(ApplicationProvider.getApplicationContext()).playbackLooper).idle()
            condition()
        }
    } catch (e: Throwable) {
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        throw AssertionError("not reached: $what; on screen: $texts", e)
    }

    protected fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(text: String) = waitUntil(text) { shown(text) }

    /**
     * Types [text] into the [index]th of [fields] text fields, once exactly that many are on screen:
     * while screens cross-fade, the fields of the old one are still there.
     */
    protected fun type(text: String, index: Int = 0, fields: Int = 1) {
        waitUntil("$fields text fields") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == fields }
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    /** Taps the first node showing exactly [text], scrolled into view. */
    protected fun tap(text: String) {
        waitFor(text)
        val node = rule.onAllNodesWithText(text).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Clicks the first (or [last]) clickable node showing exactly [text] through its click action,
     * without scrolling or touch: for rows under an overlay or below a tall list.
     */
    protected fun clickAction(text: String, last: Boolean = false) {
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction())
        waitUntil(text) { nodes.fetchSemanticsNodes().isNotEmpty() }
        (if (last) nodes.onLast() else nodes.onFirst()).performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { true }
    }

    /**
     * Waits for the first page of [first] items, then asks for more (what the list's "نمایش بیشتر"
     * footer calls) while [hasMore] holds; answers the final size.
     */
    protected fun pageToEnd(first: Int, size: () -> Int, hasMore: () -> Boolean, more: () -> Unit): Int {
        waitUntil("first page") { size() == first }
        while (hasMore()) {
            val before = size()
            more()
            waitUntil("next page after $before") { size() > before }
        }
        return size()
    }

    /**
     * Stops and clears the player, and waits for the full player to slide away, so taps reach the
     * screen under it. While a song plays, every frame moves Robolectric's clock and the player's
     * position with it, so the main looper is not idle and taps, which wait for idle, can stall.
     */
    protected fun stop(c: AppController) {
        c.player.stopAndClear()
        waitUntil("full player closed") { !shown("در حال پخش") }
    }

    /** A press of the system back button. */
    protected fun pressBack() {
        scenarios.last().onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        waitUntil { true }
    }
}
