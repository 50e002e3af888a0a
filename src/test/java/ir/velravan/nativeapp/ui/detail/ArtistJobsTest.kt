/*
 * Exercises artist pages, album lists and followed artists inside ListsHost against the
 * StubServer, using a controller that is built on first use. Pages are opened with controller
 * calls on the UI thread, and each test waits through waitOnMainLooper until controller state or
 * the store, read under its lock through store, has changed. Paging is tested with 101 or 105
 * items, so the paging button has to load past a first page of 100.
 */
package ir.velravan.nativeapp.ui.detail

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.StandIn
import ir.velravan.nativeapp.ui.ListsHost
import ir.velravan.nativeapp.ui.account.FollowedArtistsScreen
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
class ArtistJobsTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)
    private lateinit var server: StubServer
    /**
     * Lazy, so where signIn comes first the controller is built after the token is stored; the
     * followed-artists test touches it before signing in and first sees the gate.
     */
    private val controller by lazy { AppController(ApplicationProvider.getApplicationContext<Context>()) }
    /**
     * Id of the artist the tests open, follow and save from; it must exist in the server's seeded
     * data.
     */
    private val sayeh = "6a7000020000000000000001"

    @Before fun setUp() {
        server = StandIn.start()
    }

    @After fun tearDown() { server.stop() }

    /**
     * Every wait goes through waitOnMainLooper with this rule and controller.
     */
    private fun wait(condition: () -> Boolean) = waitOnMainLooper(rule, controller, condition)
    /**
     * Scrolls the first scrollable container until a node with the text is composed, so rows that
     * start off screen can be found.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    /**
     * runOnIdle calls back on the UI thread once the composition is idle.
     */
    private fun back() = rule.runOnIdle { controller.back() }
    private fun <T> store(block: StubStore.() -> T): T = synchronized(server.store) { server.store.block() }

    @Test fun artistDetailShowsPlaysSavesFollowsAndOpensByName() {
        val user = signIn(server)
        rule.setContent { ListsHost(controller) {} }
        rule.runOnIdle { controller.openArtistDetail(sayeh, "سایه روشن", null) }
        // Waits for related artists to arrive and loading to stop, so the sections further down
        // are filled.
        wait { controller.artistDetail?.relatedArtists?.isNotEmpty() == true && !controller.artistDetailLoading }
        rule.onAllNodesWithText("سایه روشن").onFirst().assertExists()
        rule.onAllNodesWithText("دریا").onFirst().assertExists()
        // Play a top song, save one
        rule.onAllNodesWithText("دریا").onFirst().performClick()
        wait { controller.player.current?.title == "دریا" }
        // The first save button saves some song for this user; the test only checks that a save
        // now exists.
        rule.onAllNodesWithContentDescription("ذخیره").onFirst().performClick()
        wait { store { saves.any { it.user == user } } }
        // Albums and related artists
        scrollTo("شب‌های روشن")
        scrollTo(controller.artistDetail!!.relatedArtists.first().name)
        // Follow, then the artist is in followed artists; unfollow removes it
        scrollTo("دنبال کردن")
        // Following stores a follow targeting this artist, and the followed list must then contain
        // it; tapping the followed pill afterwards must remove it from both.
        rule.onAllNodesWithText("دنبال کردن").onFirst().performClick()
        wait { store { follows.any { it.user == user && it.target == sayeh } } }
        rule.runOnIdle { controller.openFollowedArtists() }
        wait { controller.followedArtists.any { it.id == sayeh } }
        rule.onAllNodesWithText("سایه روشن").onFirst().assertExists()
        back()
        rule.onAllNodesWithText("دنبال شده").onFirst().performClick()
        wait { store { follows.none { it.target == sayeh } } }
        rule.runOnIdle { controller.openFollowedArtists() }
        // Waits for the reload to finish before checking that the artist is gone, so the check
        // does not run against the list loaded earlier.
        wait { !controller.followedArtistsLoading }
        assertTrue(controller.followedArtists.none { it.id == sayeh })
        back()
        // Open by name (a song's artist name)
        rule.runOnIdle { controller.openArtistByName("نیما آوا") }
        wait { controller.artistDetail?.name == "نیما آوا" }
        rule.onAllNodesWithText("نیما آوا").onFirst().assertExists()
    }

    @Test fun albumListByTagPagesAndAlbumDetailFiltersAndPlays() {
        val tag = "6a70000100000000000000ff"
        store {
            // 105 albums share one tag, so the first page holds 100 and the paging button fetches
            // the last 5.
            repeat(105) { i ->
                val id = newId()
                albums[id] = StubStore.Album(id, "آلبوم $i", sayeh, listOf(tag), null, "2020-01-01T00:00:00.000Z")
            }
        }
        rule.setContent { ListsHost(controller) {} }
        rule.runOnIdle { controller.openAlbumList("آلبوم بی‌کلام", tag) }
        wait { controller.albumList.size == 100 }
        scrollTo("نمایش بیشتر")
        rule.onAllNodesWithText("نمایش بیشتر").onFirst().performClick()
        wait { controller.albumList.size == 105 }
        // Album detail: songs, filter, play one, play all
        rule.runOnIdle { controller.openAlbumDetail("6a7000030000000000000001", "شب‌های روشن", null) }
        wait { controller.albumSongs.size >= 2 }
        // newest is the album song with the greatest createdAt string; a missing date counts as
        // empty, the lowest value.
        val newest = controller.albumSongs.maxBy { it.createdAt.orEmpty() }
        val first = controller.albumSongs.first()
        // After the filter label, tapping the newest title plays that song; back on the songs tab,
        // the play-all label must start from the first song.
        rule.onAllNodesWithText("جدیدترین").onFirst().performClick()
        rule.onAllNodesWithText(newest.title).onFirst().performClick()
        wait { controller.player.current?.id == newest.id }
        rule.onAllNodesWithText("اهنگ ها").onFirst().performClick()
        rule.onAllNodesWithText("پخش همه").onFirst().performClick()
        wait { controller.player.current?.id == first.id }
        // No song id may appear twice in the album's song list.
        assertEquals(controller.albumSongs.size, controller.albumSongs.distinctBy { it.id }.size)
    }

    @Test fun followedArtistsGateListUnfollowAndLoadMore() {
        rule.setContent { ListsHost(controller) { FollowedArtistsScreen(controller) } }
        // Before signIn the screen shows only the sign-in gate.
        rule.onAllNodesWithText("ورود یا ثبت نام").onFirst().assertExists()
        val user = signIn(server)
        store {
            // 101 followed artists with follow times 0 to 100, so paging has to load one artist
            // past the first 100.
            repeat(101) { i ->
                val id = newId()
                artists[id] = StubStore.Artist(id, "هنرمند $i", "local", emptyList(), null)
                follows += StubStore.Follow(newId(), user, "artist", id, i.toLong())
            }
        }
        rule.runOnIdle { controller.openFollowedArtists() }
        wait { controller.followedArtists.size == 100 }
        scrollTo("نمایش بیشتر")
        rule.onAllNodesWithText("نمایش بیشتر").onFirst().performClick()
        wait { controller.followedArtists.size == 101 }
        // The pill unfollows
        scrollTo("هنرمند 100")
        // Unfollowing through the first pill must leave 100 follows in the store and 100 artists
        // in the list.
        rule.onAllNodesWithText("دنبال شده").onFirst().performClick()
        wait { store { follows.size == 100 } && controller.followedArtists.size == 100 }
    }
}
