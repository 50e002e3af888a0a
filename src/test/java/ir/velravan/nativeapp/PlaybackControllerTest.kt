/*
 * Drives a controller from PlaybackTestBase against the stub server and checks its state, queue
 * and notices. Tests step the shared player with waitUntil and idle. The server's play counts
 * (playsOf) show how many resolves reached it, and the ids in started show which songs actually
 * began. Repeat mode cycles from off (0) to one (1) to all (2), so one call gives repeat one and
 * two give repeat all.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackControllerTest : PlaybackTestBase() {

    @Test
    fun playFromListResolvesPlaysAndMergesDetails() {
        val c = controller()
        val list = songs(SECOND, WITH_LYRICS)
        val plays = playsOf(WITH_LYRICS)
        c.playFromList(list, 1)
        assertTrue(c.isFullScreen)
        // A duration of four seconds shows that the player has loaded the resolved audio and not
        // just the queue entry.
        waitUntil("playing") { c.isPlaying && c.durationSeconds == 4 }
        // Starting a song without an audio URL resolves it once on the server, so its play count
        // rises by exactly one.
        assertEquals(plays + 1, playsOf(WITH_LYRICS))
        assertTrue(c.current!!.audioUrl!!.endsWith("/media/audio/$WITH_LYRICS.wav"))
        assertEquals(c.current!!.audioUrl, c.queue[1].audioUrl)
        // The last song ends with repeat off: playback stops there, details merged.
        waitUntil("end with details") { ends == 1 && c.current?.syncedLyrics?.isNotEmpty() == true }
        assertFalse(c.isPlaying)
        assertEquals(1, c.currentIndex)
        assertNotNull(c.current!!.lyrics)
        // Only the chosen song started; SECOND, before it in the list, never played.
        assertEquals(listOf(WITH_LYRICS), started.map { it.id })

        // playSingle replaces the queue with this one song. list[0] has no audio URL yet, so it is
        // resolved before it plays.
        c.playSingle(list[0])
        waitUntil("single playing") { c.isPlaying && c.current?.audioUrl != null }
        assertEquals(listOf(SECOND), c.queue.map { it.id })
        assertEquals(0, c.currentIndex)
    }

    @Test
    fun transportTogglesSeeksAndMoves() {
        val c = controller()
        c.cycleRepeat() // repeat one keeps each song going while the test looks at it
        c.playFromList(songs(SECOND, THIRD, FOURTH), 0)
        waitUntil("playing") { c.isPlaying && c.durationSeconds == 4 }
        c.togglePlay()
        idle(200)
        assertFalse(c.isPlaying)
        c.togglePlay()
        waitUntil("resumed") { c.isPlaying }
        // The position is read right after the seek, with no wait.
        c.seekTo(2)
        assertEquals(2, c.positionSeconds)
        c.playNext()
        waitUntil("next") { started.size == 2 && c.isPlaying }
        assertEquals(1, c.currentIndex)
        c.playPrevious()
        waitUntil("previous") { started.size == 3 && c.isPlaying }
        assertEquals(0, c.currentIndex)
        c.playAtIndex(2)
        waitUntil("at index") { started.size == 4 && c.isPlaying }
        assertEquals(FOURTH, c.current!!.id)
        // Returning to SECOND starts it again, so started records one entry for every move, not
        // one per distinct song.
        assertEquals(listOf(SECOND, THIRD, SECOND, FOURTH), started.map { it.id })
    }

    @Test
    fun queueEditsShuffleAndRepeat() {
        val c = controller()
        val (a, b, d) = songs(SECOND, THIRD, FOURTH)
        val e = songs(WITH_LYRICS).single()
        // Queue starts as a, b with b current. addToQueue appends d, giving a, b, d. addToPlayNext
        // puts e just after the current song, giving a, b, e, d.
        c.playFromList(listOf(a, b), 1, openFullScreen = false)
        c.addToQueue(d)
        c.addToPlayNext(e)
        assertEquals(listOf(a, b, e, d).map { it.id }, c.queue.map { it.id })
        assertEquals(listOf("به صف پخش اضافه شد.", "به عنوان آهنگ بعدی پخش می‌شود."), notices)
        // The second argument is an offset: b at index 1 moves one place down past e, and
        // currentIndex follows b from 1 to 2.
        c.moveQueueItem(1, 1) // current b swaps down
        assertEquals(listOf(a, e, b, d).map { it.id }, c.queue.map { it.id })
        assertEquals(2, c.currentIndex)
        // Moving d from the end to the front shifts b from index 2 to 3. Removing index 0 brings
        // it back to 2.
        c.moveQueueItemTo(3, 0)
        assertEquals(listOf(d, a, e, b).map { it.id }, c.queue.map { it.id })
        assertEquals(3, c.currentIndex)
        c.removeFromQueue(0)
        assertEquals(listOf(a, e, b).map { it.id }, c.queue.map { it.id })
        assertEquals(2, c.currentIndex)
        assertEquals(b.id, c.current!!.id)

        // Shuffle keeps every song once and the index on the current song.
        c.toggleShuffle()
        assertTrue(c.shuffleEnabled)
        assertEquals(listOf(a, e, b).map { it.id }.sorted(), c.queue.map { it.id }.sorted())
        assertEquals(b.id, c.queue[c.currentIndex].id)
        c.toggleShuffle()
        assertFalse(c.shuffleEnabled)

        // Three cycles starting from off read 1, 2, 0, ending back at off.
        assertEquals(listOf(1, 2, 0), List(3) { c.cycleRepeat(); c.repeatMode })
    }

    @Test
    fun sleepTimerPausesAndCancelKeepsPlaying() {
        val c = controller()
        c.cycleRepeat()
        c.playFromList(songs(SECOND), 0)
        waitUntil("playing") { c.isPlaying && c.durationSeconds == 4 }
        // The argument is in minutes: a timer that is cancelled leaves playback going past 61
        // seconds. A new one is still set at 59 seconds and clears soon after.
        c.setSleepTimer(1)
        assertNotNull(c.sleepEndsAt)
        c.cancelSleepTimer()
        assertNull(c.sleepEndsAt)
        idle(61_000)
        waitUntil("still playing") { c.isPlaying }
        c.setSleepTimer(1)
        idle(59_000)
        assertNotNull(c.sleepEndsAt)
        waitUntil("sleep timer end") { c.sleepEndsAt == null }
        assertFalse(c.isPlaying)
        assertEquals("تایمر خواب به پایان رسید و پخش متوقف شد.", notices.last())
    }

    @Test
    fun cachedSongReplaysWithTheStandInStopped() {
        val c = controller()
        c.playFromList(songs(SECOND), 0)
        // The song must have ended and been cached in full before the server stops, so the replay
        // can only come from the cache.
        waitUntil("played and fully cached") { ends == 1 && PlaybackCache.isFullyCached(c.current?.audioUrl) }
        server.stop()
        c.playAtIndex(0)
        // isPlaying is asserted right after playAtIndex: the cached song needs no resolve. It
        // still counts as a second start, and it gives no notice.
        assertTrue(c.isPlaying)
        waitUntil("replay ended") { ends == 2 }
        assertEquals(listOf<String>(), notices)
        assertEquals(2, started.size)
    }

    @Test
    fun localFilePlaysWithoutTheApi() {
        val file = File(app.filesDir, "local.wav").apply { writeBytes(ir.velravan.stub.StubMedia.wav("local", 3)) }
        val c = controller(isOnline = { false })
        val plays = synchronized(server.store) { server.store.plays.size }
        // A file URI with isOnline false must play without any request. The test checks this with
        // the server's total play count, not a per-song count.
        c.playSingle(Song("local-1", "فایل", null, listOf("من"), audioUrl = file.toURI().toString()))
        waitUntil("local played") { ends == 1 }
        assertEquals(3, c.durationSeconds)
        assertEquals(listOf<String>(), notices)
        assertEquals(plays, synchronized(server.store) { server.store.plays.size })
    }

    @Test
    fun offlineWithoutCopyGivesTheNotice() {
        val c = controller(isOnline = { false })
        val plays = playsOf(THIRD)
        // With no copy and no network, playSingle fails at once with the offline notice, and no
        // request reaches the server even after 500 ms.
        c.playSingle(songs(THIRD).single())
        assertFalse(c.isPlaying)
        assertEquals(listOf("این آهنگ دانلود یا کش نشده و اکنون آفلاین هستید."), notices)
        idle(500)
        assertEquals(plays, playsOf(THIRD))
    }

    @Test
    fun buySubscriptionAnswerOpensThePaywall() {
        val mobile = "09121234567"
        prefs.authToken = runBlocking {
            api.requestOtp(mobile)
            api.loginOtp(mobile, server.lastOtp(mobile)!!, prefs.deviceId).accessToken
        }
        // A free play limit of zero makes the server refuse the signed-in user's play. The
        // controller must call onPaywall once, stop resolving, and show no notice.
        synchronized(server.store) { server.store.freePlayLimit = 0 }
        var paywalls = 0
        val c = controller(onPaywall = { paywalls++ })
        c.playSingle(songs(THIRD).single())
        waitUntil("paywall") { paywalls == 1 }
        assertFalse(c.isPlaying)
        assertFalse(c.resolving)
        assertEquals(listOf<String>(), notices)
    }

    @Test
    fun trackEndFollowsTheRepeatMode() {
        val c = controller()
        c.playFromList(songs(SECOND, THIRD), 0)
        // Off: the first song's end starts the next; the last one's end stops.
        waitUntil("both ended") { ends == 2 }
        assertEquals(1, c.currentIndex)
        assertFalse(c.isPlaying)
        // All: the last song's end wraps to the first.
        c.cycleRepeat(); c.cycleRepeat()
        c.playAtIndex(1)
        waitUntil("wrapped") { c.currentIndex == 0 && c.isPlaying }
        // One: the song starts again without a new resolve.
        c.cycleRepeat(); c.cycleRepeat()
        val before = started.size
        val ended = ends
        waitUntil("replayed twice") { ends == ended + 2 }
        waitUntil("playing again") { c.isPlaying }
        assertEquals(0, c.currentIndex)
        assertEquals(before, started.size)
    }

    @Test
    fun staleResolveResultsAreDropped() {
        val c = controller()
        val list = songs(SECOND, THIRD)
        val second = playsOf(SECOND)
        val third = playsOf(THIRD)
        c.playFromList(list, 0)
        // Both resolves reach the server, but only the later pick starts. The earlier result is
        // dropped and not merged, so queue[0] keeps a null audio URL.
        c.playAtIndex(1)
        waitUntil("both resolved") { playsOf(SECOND) == second + 1 && playsOf(THIRD) == third + 1 && c.isPlaying }
        idle(300)
        assertEquals(listOf(THIRD), started.map { it.id })
        assertNull(c.queue[0].audioUrl)
        assertEquals(THIRD, c.current!!.id)

        // A resolve still running when the queue is cleared plays nothing.
        c.playAtIndex(0)
        // The server still answers the resolve for index 0 after the queue is cleared, but the
        // test expects nothing to play.
        c.stopAndClear()
        waitUntil("request answered") { playsOf(SECOND) == second + 2 }
        idle(300)
        assertNull(c.current)
        assertFalse(c.isPlaying)
        assertEquals(1, started.size)

        // Nor does one still running when a local file is picked.
        val file = File(app.filesDir, "picked.wav").apply { writeBytes(ir.velravan.stub.StubMedia.wav("picked", 3)) }
        c.playFromList(list, 0)
        // A local file picked while SECOND's resolve is in flight wins, and the late answer starts
        // nothing.
        c.playSingle(Song("local-2", "فایل", null, listOf("من"), audioUrl = file.toURI().toString()))
        waitUntil("request answered") { playsOf(SECOND) == second + 3 }
        idle(300)
        assertEquals("local-2", c.current!!.id)
        assertEquals(listOf(THIRD, "local-2"), started.map { it.id })
    }

    @Test
    fun releasedControllerNoLongerFollowsTheSharedPlayer() {
        val old = controller()
        // Both controllers share one player, so only the released one's own state shows whether it
        // still follows that player.
        old.release()
        val c = controller()
        c.playFromList(songs(SECOND), 0)
        waitUntil("ended") { ends == 1 }
        // The released controller heard none of it (a ready player would set its duration).
        assertEquals(0, old.durationSeconds)
        assertFalse(old.isPlaying)
    }
}
