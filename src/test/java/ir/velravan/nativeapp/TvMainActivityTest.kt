package ir.velravan.nativeapp

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.signIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TV app: TvMainActivity against the stand-in server, driven by D-pad and media keys. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class TvMainActivityTest : AppTestBase() {
    private fun press(key: Key) {
        rule.onRoot().performKeyInput { pressKey(key) }
        waitUntil { true }
    }

    /**
     * Plays the first of three popular home songs with repeat one: Robolectric's audio track swallows a
     * song far faster than it would play, and the repeat keeps the song current when it ends. The songs
     * keep AppTestBase's length, so none ends (and restarts, buffering) as a play/pause key lands.
     */
    private fun startPlaying(): Pair<AppController, List<Song>> {
        signIn(server)
        val c = launch(TvMainActivity::class.java)
        waitUntil("home") { c.home != null }
        val songs = c.home!!.popularLocal.take(3) // the third has synced lyrics
        c.player.cycleRepeat()
        c.playSong(songs[0], songs)
        waitUntil("playing") { c.player.current?.id == songs[0].id && !c.player.resolving }
        return c to songs
    }

    @Test
    fun theNavRailSwitchesTheFiveTabsWithTheDpad() {
        signIn(server)
        val c = launch(TvMainActivity::class.java)
        waitFor("ملودی")
        // The tab screens take focus of their own, so each rail item is focused before the select key.
        listOf("جست\u200cوجو" to MainTab.Search, "پادکست" to MainTab.Podcasts, "پلی\u200cلیست" to MainTab.Playlists, "حساب" to MainTab.Account, "خانه" to MainTab.Home)
            .forEach { (label, tab) ->
                rule.onAllNodesWithText(label).onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
                press(Key.DirectionCenter)
                waitUntil(label) { c.mainTab == tab }
            }
    }

    @Test
    fun mediaKeysPlayAndMoveThroughTheQueue() {
        val (c, songs) = startPlaying()
        // The play/pause key reads the ExoPlayer's own isPlaying, false while it buffers: each key waits
        // for the player too, after the main looper has run the player's pending news (a song's end,
        // say), else a key pressed on a stale "playing" lands as the song restarts and reads as play.
        val exo = PlaybackEngine.player(ApplicationProvider.getApplicationContext())
        fun playing(what: String, on: Boolean) = waitUntil(what) {
            shadowOf(Looper.getMainLooper()).idle()
            c.player.isPlaying == on && exo.isPlaying == on && exo.playWhenReady == on
        }
        playing("playing", true)
        press(Key.MediaPlayPause)
        playing("paused", false)
        press(Key.MediaPlayPause)
        playing("resumed", true)
        listOf(Key.MediaNext to 1, Key.MediaFastForward to 2, Key.MediaPrevious to 1, Key.MediaRewind to 0).forEach { (key, index) ->
            press(key)
            waitUntil("$key") { c.player.current?.id == songs[index].id && !c.player.resolving }
        }
    }

    @Test
    fun theTvPlayerTabsShowTheQueueLyricsCommentsAndSuggested() {
        val (c, songs) = startPlaying()
        c.player.openFullScreen()
        waitFor("در حال پخش")
        // The last clickable node of each: the TV player is drawn over the shell.
        clickAction(songs[2].title, last = true)
        waitUntil("queue row played") { c.player.current?.id == songs[2].id }
        clickAction("متن آهنگ", last = true)
        waitUntil("lyrics") { c.player.current?.syncedLyrics?.isNotEmpty() == true }
        waitFor(c.player.current!!.syncedLyrics.first().text)
        clickAction("کامنت\u200cها", last = true)
        waitUntil("comments") { c.playerComments.isNotEmpty() }
        waitFor(c.playerComments.first().text)
        clickAction("پیشنهادی", last = true)
        waitUntil("suggested") { c.suggestedSongs.isNotEmpty() }
        val suggested = c.suggestedSongs.first()
        clickAction(suggested.title, last = true)
        waitUntil("suggested played") { c.player.current?.id == suggested.id }
    }
}
