package ir.velravan.nativeapp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.ContentRepository
import ir.velravan.nativeapp.data.MelodiApi
import ir.velravan.nativeapp.data.Song
import ir.velravan.stub.StubServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in server, the app's playback service (the controller's MediaController binds to it) and
 * PlaybackControllers built as AppController builds them. The shared player outlives a test, so
 * every controller built here is stopped and set back to repeat off afterwards.
 */
abstract class PlaybackTestBase {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: StubServer
    protected lateinit var service: ServiceController<PlaybackService>
    protected lateinit var prefs: AppPrefs
    protected val api = MelodiApi()
    protected val notices = mutableListOf<String>()
    protected val started = mutableListOf<Song>()
    private val built = mutableListOf<PlaybackController>()
    /** Times the shared player reached its end in this test. */
    protected var ends = 0
    private val endCounter = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) ends++
        }

        override fun onPlayerError(error: PlaybackException) {
            errors += "${error.errorCodeName} ${error.cause}"
        }
    }
    private val errors = mutableListOf<String>()

    @Before
    fun startStandIn() {
        server = StandIn.start()
        prefs = AppPrefs(app)
        runBlocking { api.prepareBaseUrl(prefs.apiBaseUrl) }
        service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        PlaybackEngine.player(app).addListener(endCounter)
    }

    @After
    fun stopStandIn() {
        built.forEach { c ->
            c.stopAndClear()
            while (c.repeatMode != 0) c.cycleRepeat()
            c.cancelSleepTimer()
            c.release()
        }
        // The player's answers to stop/clear must reach the main looper before it is reset, or the
        // shared player would wait for them in the next test.
        var settled = false
        PlaybackEngine.player(app).createMessage { _, _ -> settled = true }.setLooper(Looper.getMainLooper()).send()
        waitUntil("player settled") { settled }
        PlaybackEngine.player(app).removeListener(endCounter)
        service.destroy()
        server.stop()
    }

    protected fun controller(
        isOnline: () -> Boolean = { true },
        onPaywall: () -> Unit = {},
        onPlayStarted: (Song) -> Unit = {}
    ) = PlaybackController(app, prefs, api, { notices += it }, { started += it; onPlayStarted(it) }, onPaywall, isOnline = isOnline)
        .also { built += it }

    /** Songs of the stand-in's catalogue as the app lists them (no lyrics, no audio URL yet). */
    protected fun songs(vararg ids: String): List<Song> {
        val all = ContentRepository.parseSongs(runBlocking { api.listMusics(null) })
        return ids.map { id -> all.first { it.id == id } }
    }

    /**
     * Runs the main looper in 10 ms steps of fake time until [done], within 20 s of real time; on
     * time-out the message lists the states the last controller went through.
     */
    protected fun waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        val seen = mutableListOf<String>()
        while (!done()) {
            built.lastOrNull()?.run { "$currentIndex ${current?.id?.takeLast(2)} playing=$isPlaying $positionSeconds/$durationSeconds resolving=$resolving" }
                ?.let { if (seen.lastOrNull() != it) seen += it }
            check(System.nanoTime() < deadline) { "timed out waiting for $what; states: ${seen.takeLast(12)}; notices: $notices; errors: $errors" }
            step()
        }
    }

    /** 10 ms of fake time; the player's own thread is then run up to the same time. */
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        shadowOf(PlaybackEngine.player(app).playbackLooper).idle()
    }

    protected fun idle(fakeMillis: Long) {
        repeat((fakeMillis / 10).toInt()) { step() }
    }

    protected fun playsOf(songId: String) = synchronized(server.store) { server.store.plays.count { it.music == songId } }

    companion object {
        const val WITH_LYRICS = "6a7000040000000000000001"
        const val SECOND = "6a7000040000000000000002"
        const val THIRD = "6a7000040000000000000003"
        const val FOURTH = "6a7000040000000000000004"
    }
}
