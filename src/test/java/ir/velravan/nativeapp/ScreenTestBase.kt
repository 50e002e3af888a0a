package ir.velravan.nativeapp

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import ir.velravan.nativeapp.ui.signIn
import ir.velravan.stub.StubServer
import ir.velravan.stub.StubStore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * A screen composed with the real AppController against the stand-in server, with the host's part
 * from [AppHost]. Spinners and carousels animate forever: the clock is stepped by hand.
 */
abstract class ScreenTestBase {
    protected val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: StubServer
    protected lateinit var controller: AppController
    protected val mobile = "09121234567"
    private lateinit var service: ServiceController<PlaybackService>

    @Before fun startHost() {
        server = StandIn.start()
        // Half a minute: tests seek within a song.
        server.store.wavSeconds = 30
        service = AppHost.prepare()
        compose.mainClock.autoAdvance = false
    }

    @After fun stopHost() {
        // The shared player outlives the test: stop it and let its answers reach the main looper.
        if (::controller.isInitialized) controller.player.run {
            stopAndClear()
            while (repeatMode != 0) cycleRepeat()
            cancelSleepTimer()
            release()
        }
        var settled = false
        PlaybackEngine.player(app).createMessage { _, _ -> settled = true }.setLooper(Looper.getMainLooper()).send()
        until { settled }
        service.destroy()
        server.stop()
    }

    /** Builds the controller, signed in as [mobile] unless told, and composes [content]. */
    protected fun open(signedIn: Boolean = true, content: @Composable () -> Unit) {
        if (signedIn) signIn(server, mobile)
        controller = AppController(app)
        compose.setContent(content)
    }

    /** Runs the main looper and then the player's thread on in 10 ms steps of fake time until [cond] holds. */
    protected fun until(cond: () -> Boolean) = runCatching {
        compose.waitUntil(20_000) {
            repeat(10) {
                compose.mainClock.advanceTimeBy(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                shadowOf(PlaybackEngine.player(app).playbackLooper).idle()
            }
            cond()
        }
    }.getOrElse { e ->
        throw AssertionError(if (!::controller.isInitialized) "timed out" else controller.run {
            "timed out: ${player.current?.title} ${player.currentIndex}/${player.queue.size} playing=${player.isPlaying} " +
                "resolving=${player.resolving} ${player.positionSeconds}/${player.durationSeconds} online=$isOnline toast=$toastMessage " +
                "route=$currentRoute tab=$mainTab on screen: " +
                compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        }, e)
    }

    /** A tap once the node is drawn (state may change a frame before the screen shows it), then half a second of frames for the screen to answer it. */
    protected fun SemanticsNodeInteraction.tap() { until { runCatching { fetchSemanticsNode() }.isSuccess }; performClick(); settle() }
    protected fun settle() = repeat(5) { until { true } }
    /**
     * Clicks the first (or [last]) clickable node showing [text] through its click action: a tall
     * page's rows may lie below the screen, and performScrollTo never ends on some of them.
     */
    protected fun tapText(text: String, last: Boolean = false) {
        val nodes = compose.onAllNodes(hasText(text) and hasClickAction())
        until { nodes.fetchSemanticsNodes().isNotEmpty() }
        (if (last) nodes.onLast() else nodes.onFirst()).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /**
     * Repeat one: Robolectric's audio track swallows a song far faster than it would play, and the
     * repeat keeps the song current when it ends (and a guest's queue from using up the guest's plays).
     */
    protected fun repeatOne() {
        while (controller.player.repeatMode != 1) controller.player.cycleRepeat()
    }

    /** Asks for the next page (what a list's "نمایش بیشتر" footer calls) while [hasMore], each time until [size] grows. */
    protected fun pageToEnd(hasMore: () -> Boolean, size: () -> Int, more: () -> Unit) {
        while (hasMore()) {
            val before = size()
            more()
            until { size() > before }
        }
    }

    protected fun seen(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    protected fun <T> store(read: StubStore.() -> T): T = synchronized(server.store) { server.store.read() }
}
