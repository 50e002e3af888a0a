/*
 * Runs two playlist flows with its own setup instead of a shared base. It uses a compose rule
 * wrapped by `withComponentActivity`, a fresh stub server started before each test and stopped
 * after it, and an `AppController` built from the application context on first use. Waits go
 * through `waitOnMainLooper`, and every read or write of the stub store holds the store's monitor.
 * The first test opens a category's children, goes back, then pages a tagged list. The second test
 * signs in, then creates a playlist, adds a song to it, deletes it with confirmation and repeats
 * the delete.
 */
package ir.velravan.nativeapp.ui.playlist

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.StandIn
import ir.velravan.nativeapp.ui.ListsHost
import ir.velravan.nativeapp.ui.signIn
import ir.velravan.nativeapp.ui.waitOnMainLooper
import ir.velravan.nativeapp.ui.withComponentActivity
import ir.velravan.stub.StubServer
import ir.velravan.stub.StubStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY) // native graphics aborts when covers decode off the main thread
class PlaylistJobsTest {
    /**
     * Not the rule itself: `withComponentActivity` wraps it, and the result is registered as the
     * test's rule.
     */
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)
    private lateinit var server: StubServer
    /**
     * Created on first use, which in each test comes after `setUp` has started the server.
     */
    private val controller by lazy { AppController(ApplicationProvider.getApplicationContext<Context>()) }

    @Before fun setUp() {
        server = StandIn.start()
    }

    @After fun tearDown() { server.stop() }

    /**
     * Waits until the condition holds, passing both the rule and the controller to
     * `waitOnMainLooper`.
     */
    private fun wait(condition: () -> Boolean) = waitOnMainLooper(rule, controller, condition)
    /**
     * Scrolls the first scrollable container until a node with this text is composed, such as a
     * footer below the screen.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    /**
     * Runs the controller's back navigation on the UI thread once the UI is idle.
     */
    private fun back() = rule.runOnIdle { controller.back() }

    /** Adds [n] catalogue playlists named "$prefix i" with [tag]. */
    private fun addPlaylists(n: Int, prefix: String, tag: String) = synchronized(server.store) {
        repeat(n) { i ->
            val id = server.store.newId()
            // The creation second is `i % 60`, so from the 61st playlist on, the dates repeat.
            server.store.playlists[id] = StubStore.Playlist(id, "$prefix $i", listOf(tag), null, null, false, null, "2020-01-01T00:00:%02d.000Z".format(i % 60), null)
        }
    }

    @Test fun categoryListsChildrenAndTaggedListPages() {
        // Tags 105 new playlists with one tag, enough to need a second page.
        addPlaylists(105, "حماسه", "6a6bb9bdb172c11a9e276000")
        rule.setContent { ListsHost(controller) { PlaylistLibraryScreen(controller) } }
        wait { controller.playlistPage != null }
        rule.onAllNodesWithText("حال و هوا").onFirst().performClick()
        // The category has two child lists.
        wait { controller.playlistChildren.size == 2 }
        rule.onAllNodesWithText("آرام").onFirst().assertExists()
        rule.onAllNodesWithText("پرانرژی").onFirst().assertExists()
        back()
        rule.onAllNodesWithText("پلی لیست حماسی").onFirst().performClick()
        wait { controller.playlistListItems.size == 100 }
        scrollTo("نمایش بیشتر")
        rule.onAllNodesWithText("نمایش بیشتر").onFirst().performClick()
        // 106 is the 105 added playlists plus one that already carries this tag in the store.
        wait { controller.playlistListItems.size == 106 }
    }

    @Test fun myPlaylistsCreateAddSongAndDeleteWithConfirm() {
        val user = signIn(server)
        rule.setContent { ListsHost(controller) {} }
        rule.runOnIdle { controller.openMyPlaylists() }
        // An empty name is refused: nothing reaches the stand-in
        rule.onAllNodesWithText("ساختن").onFirst().performClick()
        rule.waitForIdle()
        // The user owns no playlist, so the click with an empty name sent nothing.
        assertTrue(synchronized(server.store) { server.store.playlists.values.none { it.owner == user } })
        rule.onNode(hasSetTextAction()).performTextInput("سفر")
        rule.onAllNodesWithText("ساختن").onFirst().performClick()
        wait { controller.myPlaylists.any { it.title == "سفر" } }
        // `single` also fails if the create reached the store twice.
        val pid = synchronized(server.store) { server.store.playlists.values.single { it.owner == user && it.name == "سفر" }.id }
        // A song added (as the player's sheet does) shows in the playlist's detail
        val song = synchronized(server.store) { server.store.songs.getValue("6a7000040000000000000001") }
        // Adds a song built from the store's record, with an empty artist list.
        rule.runOnIdle { controller.addSongToPlaylist(pid, ir.velravan.nativeapp.data.Song(song.id, song.name, null, emptyList())) }
        wait { synchronized(server.store) { server.store.playlistMusic.any { it.playlist == pid } } }
        rule.onAllNodesWithText("سفر").onFirst().performClick()
        wait { controller.playlistDetail?.songs?.isNotEmpty() == true }
        rule.onAllNodesWithText("دریا").onFirst().assertExists()
        back()
        // Long press, then confirm the delete
        rule.onNodeWithText("سفر").performTouchInput { longClick() }
        rule.onNode(hasText("حذف پلی‌لیست") and hasClickAction()).performClick()
        // The delete must show up both in the store and in the controller's list.
        wait { synchronized(server.store) { pid !in server.store.playlists } && controller.myPlaylists.none { it.id == pid } }
        // A delete that the stand-in refuses (the playlist is gone) is reported as failed
        var ok: Boolean? = null
        rule.runOnIdle { controller.deletePlaylist(pid) { ok = it } }
        wait { ok != null }
        assertEquals(false, ok)
    }

}
