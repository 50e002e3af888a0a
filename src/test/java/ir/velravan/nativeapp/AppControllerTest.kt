/*
 * Robolectric tests that drive a real AppController against a StubServer. They cover sign-in,
 * guest and signed-in playback, likes, session rejection, search, paging and back navigation.
 * start makes the playback service unbindable, starts the server and waits until home has loaded.
 * waitFor then repeatedly idles the main looper while network work finishes on other threads. The
 * server's store is read under its own lock, and tearDown stops the server after each test.
 */
package ir.velravan.nativeapp

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The controller built as MainActivity builds it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var server: StubServer? = null

    /**
     * The safe call lets teardown run even when a test failed before a server was started.
     */
    @After fun tearDown() { server?.stop() }

    private fun start(seed: String? = null): AppController {
        // Robolectric has no binder for the media session service; the player then runs without it.
        shadowOf(context as Application).declareComponentUnbindable(ComponentName(context, PlaybackService::class.java))
        // With a seed, the server is built from that JSON, and its base URL is written into
        // AppPrefs before the controller is constructed on the next line.
        server = if (seed == null) StandIn.start() else StubServer(seed).also { AppPrefs(context).apiBaseUrl = it.start() }
        // On timeout, the failure message includes the current screen and homeError.
        return AppController(context).also { c -> waitFor({ "${c.screen} ${c.homeError}" }) { c.home != null } }
    }

    /** Idles the main looper until [done] holds; the network runs on IO threads meanwhile. */
    private fun waitFor(state: () -> String = { "" }, done: () -> Boolean) {
        // The deadline is in nanoseconds: 20_000_000_000 ns is 20 seconds.
        val end = System.nanoTime() + 20_000_000_000L
        while (System.nanoTime() < end) {
            // Running the main looper's queued tasks lets results posted back from other threads
            // reach the controller.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.yield()
        }
        throw AssertionError("condition not reached " + state())
    }

    private fun signIn(c: AppController, mobile: String = "09120000001") {
        c.requestOtp(mobile)
        waitFor { c.screen == AppScreen.Verify }
        // The code comes from the server's record of the last OTP for this number. The !! fails
        // the test if none was sent.
        c.verifyOtp(server!!.lastOtp(mobile)!!)
        waitFor { c.isAuthenticated && c.profile != null }
    }

    /**
     * Joins three home sections in order and keeps only the first song for each id.
     */
    private fun songs(c: AppController) = c.home!!.let { it.newLocal + it.newForeign + it.popularLocal }.distinctBy { it.id }

    @Test
    fun otpSignIn() {
        val c = start()
        c.requestOtp("12345")
        shadowOf(Looper.getMainLooper()).idle()
        // A five-digit number is rejected with a toast, and the screen stays on Login.
        assertEquals("شماره موبایل باید با 09 شروع شده و ۱۱ رقم باشد.", c.toastMessage)
        assertEquals(AppScreen.Login, c.screen)
        // Persian digits are accepted and stored in ASCII form, as the pendingMobile check shows.
        c.requestOtp("۰۹۱۲۰۰۰۰۰۰۱")
        waitFor { c.screen == AppScreen.Verify }
        assertEquals("09120000001", c.pendingMobile)
        val code = server!!.lastOtp("09120000001")!!
        // The wrong code is chosen to differ from the real one: if the real code is 11111, 22222
        // is sent, otherwise 11111.
        c.verifyOtp(if (code == "11111") "22222" else "11111")
        waitFor { !c.isLoading && c.toastMessage != "کد تایید ارسال شد." }
        assertEquals("کد تأیید اشتباه است.", c.toastMessage)
        assertFalse(c.isAuthenticated)
        c.verifyOtp(code)
        waitFor { c.isAuthenticated && c.profile != null }
        assertEquals(AppScreen.Home, c.screen)
        assertEquals("09120000001", c.profile!!.mobile)
    }

    @Test
    fun guestPlaysThreeSongsThenLoginPrompt() {
        val c = start()
        val list = songs(c)
        // Plays already in the store are counted first, so the checks below see only this test's
        // plays.
        val before = synchronized(server!!.store) { server!!.store.plays.size }
        for (i in 0 until 3) {
            c.playSong(list[i], list)
            // Each play must add one id to the comma-separated guestPlayedIds before the next
            // starts. Blank pieces, such as the single "" from an empty value, are not counted.
            waitFor { AppPrefs(context).guestPlayedIds.orEmpty().split(",").count { it.isNotBlank() } == i + 1 }
        }
        assertNull(c.loginPrompt)
        // The fourth guest play raises loginPrompt. Per the count below, it also records no play
        // on the server.
        c.playSong(list[3], list)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(c.loginPrompt)
        synchronized(server!!.store) {
            assertEquals(before + 3, server!!.store.plays.size)
            assertTrue(server!!.store.plays.drop(before).all { it.user == null })
        }
    }

    @Test
    fun signedInUserPlaysLikesAndLogsOut() {
        val c = start()
        val song = songs(c).first()
        signIn(c)
        val userId = c.profile!!.id
        c.playSong(song, listOf(song))
        waitFor { synchronized(server!!.store) { server!!.store.plays.any { it.user == userId && it.music == song.id } } }
        c.toggleLike(song)
        // isLiked is checked at once, before the server has recorded the like.
        assertTrue(c.isLiked(song))
        waitFor { synchronized(server!!.store) { server!!.store.likes.any { it.user == userId && it.music == song.id } } }
        c.logout()
        assertFalse(c.isAuthenticated)
        assertNull(c.profile)
        assertEquals(AppScreen.Login, c.screen)
        // After logout, every session the server holds must end up revoked.
        waitFor { synchronized(server!!.store) { server!!.store.sessions.values.all { it.revoked } } }
    }

    @Test
    fun rejectedSessionLogsOutWithNotice() {
        val c = start()
        signIn(c)
        // Revoking every session on the server makes the next profile load be rejected.
        synchronized(server!!.store) { server!!.store.sessions.values.forEach { it.revoked = true } }
        c.loadProfile()
        waitFor { !c.isAuthenticated }
        assertEquals("نشست شما منقضی شد. لطفا دوباره وارد شوید.", c.toastMessage)
        // The rejection also clears the stored auth token.
        assertNull(AppPrefs(context).authToken)
    }

    @Test
    fun homeAndSearch() {
        val c = start()
        assertTrue(songs(c).isNotEmpty())
        val name = songs(c).first().title
        c.changeSearchQuery(name)
        c.changeSearchTab(SearchTab.Music)
        c.performSearch()
        waitFor { !c.searchLoading && c.searchResults.music.isNotEmpty() }
        assertTrue(c.searchResults.music.any { it.title == name })
    }

    @Test
    fun seeAllPagesUntilTheTotalIsLoaded() {
        val seed = JSONObject(File("stubs/stub-data.json").readText())
        val base = seed.getJSONArray("songs")
        val first = base.getJSONObject(0)
        // Adds 120 copies of the first song with fresh ids. "%024x" pads to 24 hex digits, so i =
        // 0 gives eighteen zeros followed by f00000.
        for (i in 0 until 120) base.put(JSONObject(first.toString()).put("id", "%024x".format(0xF00000 + i)))
        val c = start(seed.toString())
        c.openSongSeeAll("همه")
        waitFor { !c.seeAllLoading && c.seeAllSongs.isNotEmpty() }
        val total = base.length()
        // The first page holds 100 songs, and hasMore stays true while songs remain.
        assertEquals(100, c.seeAllSongs.size)
        assertTrue(c.paging("seeall:songs").hasMore)
        c.loadMoreSongSeeAll()
        // A single extra page is expected to reach the seeded total, after which hasMore is false.
        waitFor { c.seeAllSongs.size == total }
        assertFalse(c.paging("seeall:songs").hasMore)
    }

    @Test
    fun backClosesOneLayerPerPress() {
        val c = start()
        c.selectTab(MainTab.Playlists)
        c.openSupportChat()
        c.openArtistDetail("6a7000020000000000000001")
        // The support chat and the artist detail make two layers on the stack.
        assertEquals(2, c.detailStack.size)
        // Each press removes one layer: the artist, then the chat, then Playlists falls back to
        // Home. At Home, back returns false.
        assertTrue(c.back())
        assertEquals(Route.SupportChat, c.currentRoute)
        assertTrue(c.back())
        assertNull(c.currentRoute)
        assertEquals(MainTab.Playlists, c.mainTab)
        assertTrue(c.back())
        assertEquals(MainTab.Home, c.mainTab)
        assertFalse(c.back())
    }
}
