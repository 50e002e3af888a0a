/*
 * Checks the pieces around the shared player: the playback cache and the record of played tracks,
 * downloaded files, remote control through the media session, and AudioEqualizer. A real play
 * comes first whenever a test needs cached audio, a session queue or an audio session. The store
 * tests use the server's playMusic answer to pick the audio to save.
 */
package ir.velravan.nativeapp

import android.app.Notification
import android.content.ComponentName
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import ir.velravan.nativeapp.data.CachedTrackStore
import ir.velravan.nativeapp.data.DownloadStore
import ir.velravan.stub.StubMedia
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cache, downloads, the media session service and the equalizer around the shared player. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServicesTest : PlaybackTestBase() {

    @Test
    fun playedSongsAreCachedRecordedRemovedAndCleared() {
        val tracks = CachedTrackStore(app, prefs)
        // Each started song is passed to tracks.record, so the store fills in play order and lists
        // the newest first.
        val c = controller(onPlayStarted = tracks::record)
        c.playFromList(songs(SECOND, THIRD), 0)
        waitUntil("both played and cached") { ends == 2 && c.queue.all { PlaybackCache.isFullyCached(it.audioUrl) } }
        val urls = c.queue.map { it.audioUrl!! }
        assertEquals(listOf(THIRD, SECOND), tracks.list().map { it.id })
        assertEquals(urls.reversed(), tracks.list().map { it.audioUrl })
        // Removing one URL leaves the other cached. clearAll then drops every cached entry, and
        // the track list is cleared on its own.
        PlaybackCache.remove(urls[0])
        assertFalse(PlaybackCache.isFullyCached(urls[0]))
        assertTrue(PlaybackCache.isFullyCached(urls[1]))
        PlaybackCache.clearAll()
        assertFalse(PlaybackCache.isFullyCached(urls[1]))
        tracks.clear()
        assertEquals(0, tracks.list().size)
    }

    @Test
    fun downloadsAreSavedListedDeletedAndCleared() = runBlocking {
        val store = DownloadStore(app, prefs)
        val (a, b) = songs(SECOND, THIRD)
        val progress = mutableListOf<Int>()
        // The saved audio must match, byte for byte in length, the four-second WAV the server
        // serves for this id. Progress must end at 100, and the cover must be written too.
        val saved = store.download(a, api.playMusic(a.id, null).best!!) { progress += it }!!
        val audio = File(URI(saved.audioUrl))
        assertEquals(StubMedia.wav(a.id, 4).size.toLong(), audio.length())
        assertTrue(File(URI(saved.coverUrl)).length() > 0)
        assertEquals(100, progress.last())
        store.download(b, api.playMusic(b.id, null).best!!)!!
        // list puts the newer download first, so a is now at index 1 and keeps its saved URL.
        assertEquals(listOf(b.id to b.title, a.id to a.title), store.list().map { it.id to it.title })
        assertEquals(saved.audioUrl, store.list()[1].audioUrl)
        assertTrue(store.delete(a.id))
        assertFalse(audio.exists())
        assertEquals(listOf(b.id), store.list().map { it.id })
        store.clearAll()
        assertEquals(0, store.list().size)
        // clearAll removes the files themselves, not only the list entries, which leaves the audio
        // folder empty.
        assertEquals(0, audio.parentFile!!.listFiles()!!.size)
    }

    @Test
    fun sessionNextAndPreviousMoveTheQueue() {
        val c = controller()
        c.cycleRepeat()
        val list = songs(SECOND, THIRD)
        c.playFromList(list, 0)
        // The MediaController connects to PlaybackService by its component name. Its next and
        // previous commands must move the app controller's queue, and each move is a new start.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitUntil("connected and playing") { future.isDone && c.isPlaying && c.durationSeconds == 4 }
        val remote = future.get()
        assertTrue(remote.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        remote.seekToNext()
        waitUntil("next") { c.currentIndex == 1 && started.size == 2 }
        remote.seekToPrevious()
        waitUntil("previous") { c.currentIndex == 0 && started.size == 3 }
        waitUntil("notification") {
            // The foreground notification must show the current song's title once the queue is
            // back at index 0.
            shadowOf(service.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == list[0].title
        }
        remote.release()
    }

    @Test
    fun equalizerOnThePlayersSessionChangesItsState() {
        val c = controller()
        c.playFromList(songs(SECOND), 0)
        // The equalizer is checked after a full play, so the player's audio session exists and
        // available holds.
        waitUntil("played") { ends == 1 }
        val eq = AudioEqualizer
        assertTrue(eq.available)
        eq.setPower(true)
        assertTrue(eq.enabled)
        eq.setBand(1, 0.9f)
        assertEquals(0.9f, eq.bands[1].value)
        // Setting a single band leaves no preset chosen, which reads as -1.
        assertEquals(-1, eq.selectedPreset)
        eq.applyPreset(1)
        assertEquals(1, eq.selectedPreset)
        assertEquals(eq.presets[1].values.take(eq.bands.size), eq.bands.map { it.value })
        // After applyPreset(1) the bands take that preset's values, trimmed to the band count, and
        // bass reads 0.72.
        assertEquals(0.72f, eq.bassLevel)
        eq.setBass(0.5f)
        eq.setSurround(2f)
        assertEquals(0.5f, eq.bassLevel)
        // Surround set to 2 reads back as 1, clamped to its upper bound.
        assertEquals(1f, eq.surroundLevel)
        eq.reset()
        assertEquals(0, eq.selectedPreset)
        assertTrue(eq.bands.all { it.value == 0.5f })
        assertEquals(0.3f, eq.bassLevel)
        assertEquals(0.2f, eq.surroundLevel)
        // reset restores preset 0, mid bands of 0.5 and the default bass and surround levels, but
        // leaves the power on.
        assertTrue(eq.enabled)
        eq.setPower(false)
        assertFalse(eq.enabled)
    }
}
