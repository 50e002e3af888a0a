/*
 * Tests the player's screens against the stub server: the full player and the mini player, the
 * queue tab, synced lyrics, reactions and comments, adding to a playlist, the equalizer sheet, and
 * the sleep timer with drive mode. Playback state is read from `controller.player`. Server effects
 * are read from the stub store's lists of likes, saves, reactions, comments and playlists.
 * Equalizer state is read from the `AudioEqualizer` object, which is shared, so that test compares
 * against the prior value instead of assuming a start state. Most tests open the player and then
 * call `play`, which turns on repeat one and waits until the chosen song has finished resolving.
 */
package ir.velravan.nativeapp.ui.player

import android.os.Looper
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import ir.velravan.nativeapp.ScreenTestBase
import ir.velravan.nativeapp.AudioEqualizer
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.formatDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlayerScreenTest : ScreenTestBase() {
    /**
     * Songs built in the client from an id, a title and artist names only. `a` and `b` share an
     * artist, and `c` has a different one.
     */
    private val a = Song("6a7000040000000000000001", "دریا", null, listOf("سایه روشن"))
    private val b = Song("6a7000040000000000000002", "شب بی‌ستاره", null, listOf("سایه روشن"))
    private val c = Song("6a7000040000000000000003", "باران", null, listOf("x"))

    /**
     * Draws the full player while `isFullScreen` is true and the mini player otherwise, so closing
     * and reopening the player swap screens within one composition.
     */
    private fun open(signedIn: Boolean = true) = open(signedIn) {
        if (controller.player.isFullScreen) PlayerScreen(controller) else MiniPlayer(controller)
    }

    /** Plays [song] with repeat one (see [repeatOne]). */
    private fun play(song: Song, list: List<Song>) {
        repeatOne()
        controller.playSong(song, list)
        // Waiting for `resolving` to clear makes sure the current song is fully loaded before the
        // test taps controls.
        until { controller.player.current?.id == song.id && !controller.player.resolving }
    }


    @Test
    fun playFromListMiniPlayerPauseSeekNextPreviousRepeatShuffle() {
        open()
        play(a, listOf(a, b, c))
        // Closes the full player, which makes `open` draw the mini player.
        compose.onNodeWithContentDescription("بستن پخش‌کننده").tap()
        compose.onNodeWithText(a.title).tap() // the mini player opens the full player
        seen(a.title)
        seen(controller.player.current!!.subtitle)
        // The elapsed-time label must show the formatted current position, which proves it follows
        // playback and not only the model.
        until {
            controller.player.positionSeconds >= 1 &&
                compose.onAllNodesWithText(formatDuration(controller.player.positionSeconds)).fetchSemanticsNodes().isNotEmpty()
        }

        until { controller.player.isPlaying }
        compose.onNodeWithContentDescription("توقف").tap()
        until { !controller.player.isPlaying }
        compose.onNodeWithContentDescription("پخش").tap()
        until { controller.player.isPlaying }

        // Setting the seek bar's progress to 0 seeks to the start. The position is checked right
        // after, without waiting.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        assertEquals(0, controller.player.positionSeconds)

        compose.onNodeWithContentDescription("آهنگ بعدی").tap()
        until { controller.player.current?.id == b.id }
        seen(b.title)
        compose.onNodeWithContentDescription("آهنگ قبلی").tap()
        until { controller.player.current?.id == a.id }

        // Repeat all: the end of the last song wraps to the first.
        server.store.wavSeconds = 2
        compose.onNodeWithContentDescription("تکرار").tap()
        // After one tap on the repeat button the mode is 2, the repeat-all case described above.
        assertEquals(2, controller.player.repeatMode)
        controller.playSong(c, controller.player.queue)
        var sawLast = false
        // `sawLast` latches once `c` is current. The wait therefore passes only when `a` follows
        // `c`, and not because `a` was already playing.
        until { sawLast = sawLast || controller.player.current?.id == c.id; sawLast && controller.player.current?.id == a.id }

        // Shuffle: next plays the next one of the shuffled queue.
        compose.onNodeWithContentDescription("پخش تصادفی").tap()
        compose.onNodeWithContentDescription("پخش تصادفی").assertIsSelected()
        val queue = controller.player.queue
        // The modulo covers the wrap: if the current song is last, the next expected song is index
        // 0 of the shuffled queue.
        val next = queue[(controller.player.currentIndex + 1) % queue.size]
        compose.onNodeWithContentDescription("آهنگ بعدی").tap()
        until { controller.player.current?.id == next.id }
    }

    @Test
    fun queueTabSuggestedAddedMovedRemovedAndPlayed() {
        open()
        play(a, listOf(a, b))
        until { controller.suggestedSongs.size >= 2 }
        // Two suggestions that are not in the queue yet, so each title shows once there.
        val (i1, i2) = controller.suggestedSongs.indices.filter { controller.suggestedSongs[it].id !in listOf(a.id, b.id) }
        val (s1, s2) = listOf(controller.suggestedSongs[i1], controller.suggestedSongs[i2])
        // The queue and next buttons are picked by suggestion index, which assumes one of each per
        // suggestion row, in list order. Queue appends `s1`; next inserts `s2` right after the
        // current song, giving the order asserted below.
        compose.onAllNodesWithContentDescription("صف")[i1].tap()
        compose.onAllNodesWithContentDescription("بعدی")[i2].tap()
        compose.onNodeWithText("صف پخش").tap()
        fun ids() = controller.player.queue.map { it.id }
        // Waits until each queued title is on screen exactly once, then returns each title's top
        // edge. A list equal to its sorted copy means the rows are drawn in queue order.
        fun shown() = controller.player.queue.also { q -> until { q.all { compose.onAllNodesWithText(it.title).fetchSemanticsNodes().size == 1 } } }.map { compose.onNodeWithText(it.title).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(listOf(a.id, s2.id, b.id, s1.id), ids())
        assertEquals(shown().sorted(), shown())

        // Row 3 is `s1`; moving it up swaps it with `b`.
        compose.onAllNodesWithContentDescription("بالا")[3].tap()
        assertEquals(listOf(a.id, s2.id, s1.id, b.id), ids())
        // Row 1 is `s2`; moving it down swaps it with `s1`.
        compose.onAllNodesWithContentDescription("پایین")[1].tap()
        assertEquals(listOf(a.id, s1.id, s2.id, b.id), ids())
        // Row 3 is now `b`, the last row, so removing it leaves three songs.
        compose.onAllNodesWithContentDescription("حذف از صف")[3].tap()
        assertEquals(listOf(a.id, s1.id, s2.id), ids())
        assertEquals(shown().sorted(), shown())

        // Tapping a queue row plays that song.
        compose.onNodeWithText(s2.title).tap()
        until { controller.player.current?.id == s2.id && controller.player.isPlaying }
    }

    @Test
    fun syncedLyricsFollowThePositionAndATapSeeks() {
        open()
        play(a, listOf(a))
        // Paused, so the position moves only by seeking.
        until { controller.player.isPlaying }
        // Pausing keeps the position fixed, so only the tap and the `seekTo` below move it.
        controller.player.togglePlay()
        // The lyrics served for `a` have four timed lines.
        until { controller.player.current?.syncedLyrics?.size == 4 && !controller.player.isPlaying }
        // A line counts as active when a selected node contains its text.
        fun active(text: String) = until { compose.onAllNodes(isSelected() and hasAnyDescendant(hasText(text))).fetchSemanticsNodes().isNotEmpty() }
        active("دریا آرام است")
        compose.onNodeWithText("تو که باشی").tap()
        // Tapping a lyric line seeks to that line's time, 13 seconds in these lyrics.
        assertEquals(13, controller.player.positionSeconds)
        active("تو که باشی")
        controller.player.seekTo(21)
        // Lets the highlight recompose after the direct `seekTo`.
        settle()
        active("شب‌ها کوتاه‌اند")
    }

    @Test
    fun likeDislikeSaveAndEmojiAreRecorded() {
        open()
        play(a, listOf(a))
        val user = store { userByMobile(mobile)!!.id }
        compose.onNodeWithContentDescription("پسندیدم").tap()
        // Both the store and `controller.likedSongs` must show the like, with the song at the head
        // of the list.
        until { store { likes.any { it.user == user && it.music == a.id } } }
        until { controller.likedSongs.firstOrNull()?.id == a.id }
        compose.onNodeWithContentDescription("پسندیدم").assertIsSelected()
        compose.onNodeWithContentDescription("نپسندیدم").tap()
        until { store { dislikes.any { it.user == user && it.music == a.id } } }
        // Only the dislike's selected state is checked here; the like button is not looked at
        // again.
        compose.onNodeWithContentDescription("نپسندیدم").assertIsSelected()
        compose.onNodeWithContentDescription("ذخیره").tap()
        until { store { saves.any { it.user == user && it.music == a.id } } }
        compose.onNodeWithContentDescription("ذخیره").assertIsSelected()

        compose.onNodeWithContentDescription("افزودن ری‌اکشن").tap()
        compose.onNodeWithText("🔥").tap()
        until { store { reactions.any { it.user == user && it.music == a.id && it.emoji == "🔥" } } }
        // This single reaction must appear in `emojiStats` with a count of 1.
        until { controller.emojiStats.any { it.emoji == "🔥" && it.count == 1 } }
        seen("🔥")
    }

    @Test
    fun commentsLoadASentCommentAppearsAndALikeCounts() {
        open()
        play(a, listOf(a))
        compose.onNodeWithText("نظرات").tap()
        // The comments served for `a` hold two comments before anything is sent.
        until { controller.playerComments.size == 2 }
        seen("خیلی قشنگه 👌")
        seen("عالی بود")

        compose.onNode(hasSetTextAction()).performTextInput("چه آهنگ خوبی")
        compose.onNodeWithContentDescription("ارسال نظر").tap()
        until { controller.playerComments.any { it.text == "چه آهنگ خوبی" } }
        seen("چه آهنگ خوبی")

        val index = controller.playerComments.indexOfFirst { it.text == "عالی بود" }
        val id = controller.playerComments[index].id
        // The like buttons are indexed like `playerComments`, which assumes they are drawn in the
        // same order.
        compose.onAllNodesWithContentDescription("پسندیدن نظر")[index].tap()
        until { controller.playerComments.first { it.id == id }.likeCount == 1 }
        until { store { commentReactions.any { it.comment == id && it.type == "like" } } }
        // The button's label shows the count in Persian digits.
        compose.onAllNodesWithContentDescription("پسندیدن نظر")[index].assert(hasText("۱"))
    }

    @Test
    fun currentSongIsAddedToOneOfMyPlaylists() {
        open()
        controller.createPlaylist("سفر")
        val user = store { userByMobile(mobile)!!.id }
        until { store { playlists.values.any { it.owner == user && it.name == "سفر" } } }
        // Takes the user's first playlist, which is the one just created for this user.
        val id = store { playlists.values.first { it.owner == user }.id }
        play(a, listOf(a))
        compose.onNodeWithContentDescription("افزودن به پلی‌لیست").tap()
        // The playlist picker lists `myPlaylists`, so the test waits for them to load before
        // tapping the name.
        until { controller.myPlaylists.isNotEmpty() }
        compose.onNodeWithText("سفر").tap()
        until { store { playlistMusic.any { it.playlist == id && it.music == a.id } } }
    }

    @Test
    fun equalizerPowerPresetBandBassAndSurroundMoveItsState() {
        // Passing content calls the base class's `open` rather than the local player overload, so
        // only the equalizer sheet is drawn.
        open(signedIn = false) { EqualizerSheet(controller) {} }
        // `AudioEqualizer` is shared process state, so the switch is checked as a flip from
        // whatever it was.
        val wasOn = AudioEqualizer.enabled
        compose.onNode(isToggleable()).tap()
        assertEquals(!wasOn, AudioEqualizer.enabled)
        compose.onNodeWithText("وکال").tap()
        // The vocal preset is index 2, and it sets the first band to about 0.30.
        assertEquals(2, AudioEqualizer.selectedPreset)
        assertEquals(0.30f, AudioEqualizer.bands[0].value, 0.01f)
        // A touch 40dp into the first 150dp band sets it to about 1 - 34/150.
        compose.onAllNodesWithText("dB", substring = true)[0].performTouchInput { click(Offset(centerX, height + 40.dp.toPx())) }
        // A manual band change drops the preset to -1, meaning no preset is selected.
        assertEquals(-1, AudioEqualizer.selectedPreset)
        assertEquals(0.77f, AudioEqualizer.bands[0].value, 0.05f)
        // The first two seek bars on the sheet are bass and then surround, in that order.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        assertEquals(0.8f, AudioEqualizer.bassLevel, 0.01f)
        assertEquals(0.6f, AudioEqualizer.surroundLevel, 0.01f)
    }

    @Test
    fun sleepTimerPausesAndDriveModeKeepsTheScreenOn() {
        lateinit var view: View
        // Captures the host `View` so its `keepScreenOn` flag can be read. Nothing is drawn while
        // the player is not full screen.
        open { view = LocalView.current; if (controller.player.isFullScreen) PlayerScreen(controller) }
        play(a, listOf(a))
        compose.onNodeWithContentDescription("حالت رانندگی").tap()
        seen("ماشین")
        // Drive mode sets `keepScreenOn` on the host view, and closing drive mode clears it again.
        assertTrue(view.keepScreenOn)
        compose.onNodeWithContentDescription("بستن حالت رانندگی").tap()
        assertFalse(view.keepScreenOn)

        compose.onNodeWithContentDescription("تایمر خواب").tap()
        compose.onNodeWithText("۱۵ دقیقه").tap()
        compose.onNodeWithContentDescription("تایمر خواب").assertIsSelected()
        // Advances the main looper's clock by 15 minutes, which runs the timer's delayed work
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals("تایمر خواب به پایان رسید و پخش متوقف شد.", controller.toastMessage)
        assertFalse(controller.player.isPlaying)
        // The end time is cleared once the timer has fired.
        assertNull(controller.player.sleepEndsAt)
    }
}
