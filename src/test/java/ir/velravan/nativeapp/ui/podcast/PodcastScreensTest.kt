/*
 * Runs the podcast screens in a compose rule, each test against its own StubServer. start() either
 * uses StandIn.start() or builds a server from edited seed JSON and saves its address in AppPrefs,
 * optionally signs in, and builds the controller last. Tests read controller state through
 * waitFor, and two reach into server.store, always inside synchronized(store), the lock the
 * server's handlers take.
 */
package ir.velravan.nativeapp.ui.podcast

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.StandIn
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.ui.account.app
import ir.velravan.nativeapp.ui.account.newController
import ir.velravan.nativeapp.ui.account.signIn
import ir.velravan.nativeapp.ui.account.userId
import ir.velravan.nativeapp.ui.account.waitFor
import ir.velravan.nativeapp.ui.account.waitForText
import ir.velravan.nativeapp.ui.account.withComponentActivity
import ir.velravan.stub.StubServer
import ir.velravan.stub.StubStore
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class PodcastScreensTest {
    private val compose = createComposeRule()
    @get:Rule val rules = withComponentActivity(compose)
    /**
     * Null until start() runs, so tearDown stops a server only when a test created one.
     */
    private var server: StubServer? = null
    private lateinit var controller: AppController

    private fun start(seed: String? = null, signedIn: Boolean = false) {
        // With a seed, the base URL that start() returns is saved as the app's API address before
        // the controller is made.
        server = if (seed == null) StandIn.start() else StubServer(seed).also { AppPrefs(app).apiBaseUrl = it.start() }
        if (signedIn) signIn(server!!)
        controller = newController()
    }

    @After fun tearDown() { server?.stop() }

    @Test
    fun tabShowsSectionsAndACategoryShowsItsShows() {
        start()
        compose.setContent { PodcastsScreen(controller) }
        compose.waitForText("فناوری")
        compose.waitForText("تازه‌ترین اپیزودها")
        compose.onNodeWithText("فناوری").performClick()
        compose.waitFor { controller.podcastCategoryShows.isNotEmpty() }
        // Compared as sets, so the order in which the category lists its shows does not matter.
        assertEquals(setOf("رادیو کد", "Tech Talk Weekly"), controller.podcastCategoryShows.map { it.title }.toSet())
        compose.waitForText("Tech Talk Weekly")
    }

    @Test
    fun searchFindsShowsAndEpisodes() {
        start()
        compose.setContent { PodcastsScreen(controller) }
        compose.onNode(hasSetTextAction()).performTextInput("رادیو")
        // Waits on episodes only, then reads the shows list at once, so both must be filled by the
        // time episodes are.
        compose.waitFor { controller.podcastSearchEpisodes.isNotEmpty() }
        assertEquals(listOf("رادیو کد"), controller.podcastSearchShows.map { it.title })
        compose.waitForText("رادیو کد - قسمت 2")
    }

    @Test
    fun showListsEpisodesLoadsMoreAndPlaysOne() {
        val seed = JSONObject(File("stubs/stub-data.json").readText())
        val episodes = seed.getJSONArray("episodes")
        // Copies episode 0 thirteen times (i = 4..16) with new ids, names and dates; i = 10 gives
        // the id suffix 0a and createdAt 2025-01-10.
        for (i in 4..16) episodes.put(JSONObject(episodes.getJSONObject(0).toString())
            .put("id", "6a70000800000000000001%02x".format(i)).put("name", "شب‌قصه - قسمت $i").put("createdAt", "2025-01-%02dT18:00:00.000Z".format(i)))
        start(seed.toString())
        compose.setContent { PodcastDetailScreen(controller, "6a7000070000000000000001") }
        // Twelve episodes on the first page and sixteen after one load more; episode 3 must then
        // be in the list to be tapped.
        compose.waitFor { controller.podcastEpisodes.size == 12 }
        compose.waitForText("نمایش بیشتر")
        compose.onNodeWithText("نمایش بیشتر").performClick()
        compose.waitFor { controller.podcastEpisodes.size == 16 }
        compose.onNodeWithText("شب‌قصه - قسمت 3").performClick()
        compose.waitFor { controller.player.current?.id == "6a7000080000000000000003" }
    }

    @Test
    fun playedEpisodeAppearsInRecentPodcasts() {
        start(signedIn = true)
        controller.loadPodcasts()
        compose.waitFor { controller.podcastPage != null }
        val ep = controller.podcastPage!!.newestEpisodes.first { it.id == "6a7000080000000000000004" }
        controller.playSong(ep)
        // Waits until the server has recorded a play of this episode, under the store lock, before
        // the recent screen is composed.
        compose.waitFor { synchronized(server!!.store) { server!!.store.plays.any { it.music == ep.id } } }
        compose.setContent { PodcastRecentScreen(controller) }
        compose.waitForText(ep.title)
    }

    @Test
    fun savedListsFollowedShowsAndTheirEpisodes() {
        start(signedIn = true)
        synchronized(server!!.store) {
            // Adds the follow straight to the store for the signed-in user, without the follow
            // route, so the saved screen must pick it up from the server.
            server!!.store.follows += StubStore.Follow(server!!.store.newId(), userId(server!!), "podcast", "6a7000070000000000000003", server!!.store.clock())
        }
        compose.setContent { PodcastSavedScreen(controller) }
        compose.waitForText("پشت صحنه - قسمت 3")
        compose.waitForText("پادکست‌های دنبال‌شده")
        assertTrue(controller.podcastPage!!.followedShows.any { it.title == "پشت صحنه" })
    }
}
