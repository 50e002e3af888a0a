/*
 * Composes the Home tab inside `ListsHost`, so that taps which change `controller.currentRoute`
 * can be checked against the expected `Route`. The first test makes the first home load fail, then
 * retries it. It then plays a row song, opens an artist and a playlist, and starts the hero
 * playlist, calling `controller.back()` after each navigation. The second test adds plays to the
 * stub store and switches the trending period. The third test walks the signed-in shortcuts. All
 * state is read from `controller` and from the stub store's collections.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import ir.velravan.nativeapp.Route
import ir.velravan.nativeapp.ScreenTestBase
import ir.velravan.nativeapp.TrendPeriod
import ir.velravan.nativeapp.ui.ListsHost
import ir.velravan.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Home tab composed as MainActivity draws it, its routes in place, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2000dp")
class HomeTest : ScreenTestBase() {
    /**
     * Wrapping `HomeScreen` in `ListsHost` lets the routes that are opened from Home render, which
     * the navigation checks below rely on.
     */
    private fun openHome(signedIn: Boolean = false) = open(signedIn) { ListsHost(controller) { HomeScreen(controller) } }

    @Test
    fun homeRowsPlayAndOpenAndFailedLoadRetries() {
        // A clock that throws makes the store's handling fail, so the first home load ends in
        // `homeError`. Restoring the clock on the next line lets the retry succeed.
        server.store.clock = { error("down") }
        openHome()
        until { controller.homeError != null }
        server.store.clock = System::currentTimeMillis
        tapText("تلاش دوباره")
        until { controller.home != null }
        val home = controller.home!!
        // Every home section heading must be on screen once the retried load has finished.
        listOf("خوانندگان", "جدیدترین\u200cها", "پرطرفدارترین\u200cها", "یاد کی افتادی؟", "پلی\u200cلیست\u200cها", "حال و هوا", "ریمیکس").forEach { seen(it) }

        repeatOne()
        val song = home.newLocal.first()
        tapText(song.title)
        until { controller.player.current?.id == song.id }
        val rows = with(home) { listOf(newSpecial, newLocal, newForeign, newRap, popularLocal, popularForeign, userRecomLocal, userRecomForeign) }
        // Tapping a song should queue the whole row it came from. `any` is used because the queue
        // is only required to equal one of these rows.
        assertTrue(rows.any { row -> row.map { it.id } == controller.player.queue.map { it.id } })

        val artist = home.localArtists.first()
        tapText(artist.name)
        assertEquals(artist.id, (controller.currentRoute as Route.ArtistDetailRoute).id)
        controller.back()
        val playlist = home.localPlaylists.first()
        // `last = true` taps the last node with this title, because the same text can appear more
        // than once on the screen.
        tapText(playlist.title, last = true)
        assertEquals(playlist.id, (controller.currentRoute as Route.PlaylistDetailRoute).id)
        controller.back()

        val hero = home.hero.first()
        // The hero card is found by its content description, not by its text, and is clicked
        // through its semantics action.
        until { compose.onAllNodesWithContentDescription(hero.title).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(hero.title).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        val ids = store { songsOfPlaylist(hero.id).map { it.id }.toSet() }
        // Success only needs the current song to belong to the hero playlist; which of its songs
        // plays first is not checked.
        until { controller.player.current?.id in ids }
    }

    @Test
    fun trendingPeriodReloadsTheStandInRanking() {
        openHome()
        until { controller.trendItems.isNotEmpty() }
        // Three days ago: in the week's ranking, out of the day's; more plays than any seed song.
        val top = store {
            // The song must be a local non-podcast song that is not already in the day's ranking.
            // That way, its reaching the top can only come from the week reload.
            val song = songs.values.first { it.podcast == null && it.subType == "local" && it.id !in controller.trendItems.map { s -> s.id } }
            // 3 × 24 × 3600_000 = 259,200,000 ms, so each play is inside a 7-day window and
            // outside a 1-day one.
            repeat(1000) { plays += StubStore.Play(newId(), song.id, null, clock() - 3 * 24 * 3600_000L) }
            song
        }
        tapText(TrendPeriod.Week.label)
        until { controller.trendPeriod == TrendPeriod.Week && controller.trendItems.firstOrNull()?.id == top.id }
        seen(top.name)
    }

    @Test
    fun shortcutsOpenTheirLists() {
        openHome(signedIn = true)
        until { controller.home != null }
        mapOf(
            "پلی\u200cلیست\u200cهای من" to Route.MyPlaylists,
            "هنرمندان دنبال\u200cشده" to Route.FollowedArtists,
            "آهنگ\u200cهای ذخیره\u200cشده" to Route.AccountSongs(false),
            "اخیرا پخش\u200cشده" to Route.RecentSongs,
        ).forEach { (label, route) ->
            tapText(label)
            // Each shortcut must open exactly this route value. `AccountSongs(false)` is compared
            // by equality, including its argument.
            assertEquals(route, controller.currentRoute)
            controller.back()
            // Lets the back navigation finish recomposing before the next label is looked up.
            settle()
        }
    }
}
