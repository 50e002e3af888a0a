/*
 * Signs in, launches the app through AppTestBase and switches to the Search tab, then checks the
 * idle featured list, each result tab and the recent-search list. openSearch returns the launched
 * controller once the tab switch is seen. search types a query, moves the compose main clock on
 * 500 ms and waits until loading has ended and the caller's predicate holds on the results. Recent
 * searches are also checked across a second launch().
 */
package ir.velravan.nativeapp.ui.search

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.AppTestBase
import ir.velravan.nativeapp.MainTab
import ir.velravan.nativeapp.Route
import ir.velravan.nativeapp.SearchTab
import ir.velravan.nativeapp.data.SearchResults
import ir.velravan.nativeapp.ui.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Search tab in MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2000dp")
class SearchTest : AppTestBase() {
    private fun openSearch(): AppController {
        signIn(server)
        return launch().also { c ->
            tap("جست\u200cوجو")
            waitUntil("search tab") { c.mainTab == MainTab.Search }
        }
    }

    private fun search(c: AppController, query: String, found: (SearchResults) -> Boolean) {
        type(query)
        // The main clock is moved on by hand before waiting; the wait then needs both loading
        // finished and the caller's predicate true.
        rule.mainClock.advanceTimeBy(500)
        waitUntil(query) { !c.searchLoading && found(c.searchResults) }
    }

    @Test
    fun idleShowsFeaturedPlaylistsThatOpen() {
        val c = openSearch()
        waitUntil { c.searchFeatured.isNotEmpty() }
        val first = c.searchFeatured.first()
        tap(first.title)
        assertEquals(first.id, (c.currentRoute as Route.PlaylistDetailRoute).id)
    }

    @Test
    fun queryShowsEachTabAndItsItemsOpenOrPlay() {
        val c = openSearch()
        search(c, "Luna") { it.artists.isNotEmpty() }
        waitFor("Luna Vale")
        tap("Luna Vale")
        assertTrue(c.currentRoute is Route.ArtistDetailRoute)
        c.back()

        rule.onNodeWithText(SearchTab.Music.label).performClick()
        waitUntil { c.searchResults.music.isNotEmpty() }
        val song = c.searchResults.music.first()
        tap(song.title)
        waitUntil { c.player.current?.id == song.id }
        // Tapping one song must queue the whole music result list, in the same order.
        assertEquals(c.searchResults.music.map { it.id }, c.player.queue.map { it.id })
        stop(c)

        rule.onNodeWithText(SearchTab.Playlists.label).performClick()
        waitFor("This Is Luna Vale")
        tap("This Is Luna Vale")
        assertTrue(c.currentRoute is Route.PlaylistDetailRoute)
        c.back()

        rule.onNodeWithText(SearchTab.Albums.label).performClick()
        search(c, "Notturno") { it.albums.isNotEmpty() }
        val album = c.searchResults.albums.first()
        // The album row, not the recent search of the same words.
        val row = hasText(album.title) and hasText("آلبوم") and hasClickAction()
        waitUntil("album row") { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        // The click goes through the semantics action on the first match, after waiting until at
        // least one such node exists.
        rule.onAllNodes(row).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(album.id, (c.currentRoute as Route.AlbumDetailRoute).id)
        c.back()

        // A query with no match must give results equal to an empty SearchResults().
        search(c, "zzzz") { it == SearchResults() }
        waitFor("نتیجه‌ای یافت نشد.")
    }

    @Test
    fun recentSearchesAreKeptRemovedSurviveRestartAndClear() {
        val c = openSearch()
        listOf("Luna", "Polar", "Aurora").forEach { q ->
            rule.onNode(hasSetTextAction()).performTextReplacement(q)
            rule.onNode(hasSetTextAction()).performImeAction()
        }
        // Recents are kept newest first: the third query submitted comes first.
        assertEquals(listOf("Aurora", "Polar", "Luna"), c.searchRecents)
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        rule.onNode(hasSetTextAction()).performClick()
        waitFor("Polar")
        // With Aurora, Polar and Luna shown in that order, the delete button at index 1 removes
        // Polar.
        rule.onAllNodesWithContentDescription("حذف")[1].performClick()
        assertEquals(listOf("Aurora", "Luna"), c.searchRecents)
        // A second launch() must read back the same two recents.
        val restarted = launch()
        assertEquals(listOf("Aurora", "Luna"), restarted.searchRecents)
        tap("جست\u200cوجو")
        // onNode needs exactly one matching node, so the test waits until a single text field is
        // on screen.
        waitUntil("search field") { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.OnClick)
        clickAction("پاک کردن همه")
        assertEquals(emptyList<String>(), restarted.searchRecents)
    }
}
