/*
 * Each test drives MainActivity on a fixed 411×891 dp screen against the stub server and checks
 * both the visible text and the AppController that launch returns. signIn runs before launch
 * because the tests expect the first screen to follow the stored sign-in.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.ui.signIn
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The phone app started the way a user starts it: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest : AppTestBase() {
    @Test
    fun firstRunShowsTheIntroThenLoginAndLogsIn() {
        // With introSeen false the intro shows, and tapping past it is expected to save the flag
        // (checked below).
        val c = launch(introSeen = false)
        tap("رد شدن")
        waitFor("ورود یا ثبت نام")
        assertTrue(prefs.introSeen)
        type("09120000001")
        tap("ادامه")
        waitFor("ویرایش شماره")
        // The code the server last issued for this number is typed one digit per field, and type
        // waits until exactly five fields are on screen.
        server.lastOtp("09120000001")!!.forEachIndexed { i, digit -> type("$digit", i, fields = 5) }
        waitUntil("signed in with home") { c.isAuthenticated && c.home != null }
        waitFor(c.home!!.newLocal.first().title)
    }

    @Test
    fun aReturningUserLandsOnHomeAndAnExpiredTokenOnLogin() {
        signIn(server)
        val c = launch()
        assertEquals(AppScreen.Home, c.screen)
        waitUntil("profile") { c.profile != null }
        waitFor("جست\u200cوجو")
        // The exp of 1000 seconds after the epoch is long past, so relaunching with this token
        // must land on Login, signed out. The segment is URL-safe base64 without padding, as in a
        // JWT.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":1000}""".toByteArray())
        prefs.authToken = "e30.$payload.x"
        val again = launch()
        assertEquals(AppScreen.Login, again.screen)
        assertFalse(again.isAuthenticated)
        waitFor("ورود یا ثبت نام")
    }

    @Test
    fun bottomTabsOpenARouteAndBackClosesOneLayerAPress() {
        signIn(server)
        val c = launch()
        // Each tap waits for mainTab to switch before the next one, and the list ends on the
        // podcasts tab that the rest of the test uses.
        listOf("جست\u200cوجو" to MainTab.Search, "پلی\u200cلیست" to MainTab.Playlists, "حساب" to MainTab.Account, "خانه" to MainTab.Home, "پادکست" to MainTab.Podcasts)
            .forEach { (label, tab) -> tap(label); waitUntil(label) { c.mainTab == tab } }
        tap("Tech Talk Weekly")
        waitUntil("podcast route") { c.currentRoute is Route.PodcastDetail }
        tap("Tech Talk Weekly - قسمت 1")
        waitUntil("episode playing") { c.player.current != null }
        c.player.openFullScreen()
        waitFor("در حال پخش")
        // Back closes one layer a press: the full player, then the podcast route, then the tab
        // falls back to Home.
        pressBack()
        assertFalse(c.player.isFullScreen)
        assertTrue(c.currentRoute is Route.PodcastDetail)
        pressBack()
        assertEquals(null to MainTab.Podcasts, c.currentRoute to c.mainTab)
        pressBack()
        assertEquals(MainTab.Home, c.mainTab)
    }

    @Test
    fun aSongPlayedFromHomeShowsInTheMiniPlayerAndTheFullPlayerOpensAndCloses() {
        signIn(server)
        val c = launch()
        waitUntil("home") { c.home != null }
        val song = c.home!!.newLocal.first()
        tap(song.title)
        waitUntil("playing") { c.player.current?.id == song.id }
        // Playing from a list opens the full player; back closes it to the mini player.
        waitFor("در حال پخش")
        pressBack()
        waitUntil("player closed") { !shown("در حال پخش") }
        // On another tab only the mini player shows the song.
        tap("حساب")
        waitFor(song.title)
        // What a tap on the mini player calls.
        c.player.openFullScreen()
        waitFor("در حال پخش")
        assertTrue(c.player.isFullScreen)
        pressBack()
        waitUntil("closed again") { !shown("در حال پخش") }
    }
}
