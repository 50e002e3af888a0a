/*
 * Drives the artist songs and artist albums screens under Robolectric against the stub server, and
 * reads the results through the controller and the stub store. The songs test first grows the
 * artist's catalogue past one 100-song page and pages it to the end. It then goes through the
 * filter chips, the search field and the sort menu in that order. Each step waits until
 * `artistDetailLoading` is false before the next one starts, so a reload still in flight cannot
 * satisfy a later check. The albums test compares the albums page with the store's albums for the
 * same artist, as a set of ids.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import ir.velravan.nativeapp.ScreenTestBase
import ir.velravan.nativeapp.addSongs
import ir.velravan.nativeapp.ui.components.ArtistSongFilter
import ir.velravan.nativeapp.ui.components.MusicSortMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An artist's songs and albums pages as MainActivity's routes draw them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ArtistSongsTest : ScreenTestBase() {
    /**
     * Lazy, so the store is read on first use inside a test body rather than when the class is
     * built.
     */
    private val artist by lazy { store { artists.values.first() } } // the artist addSongs gives its songs to

    /**
     * Matches the exact text on all nodes and never asserts, so `until` can wait for a title to
     * appear or to disappear.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * SetText replaces the whole field, so `search("")` clears the query. `onNode` fails if more
     * than one node accepts text input.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    @Test
    fun artistSongsLoadMoreFilterSearchAndSort() {
        // The 101 extra songs push the artist's list past the first page of 100, so at least one
        // `loadMore` is needed.
        server.addSongs("Extra", 101)
        // The expected full list is every non-podcast song naming this artist, read after the
        // additions.
        val own = store { songs.values.filter { artist.id in it.artists && it.podcast == null } }
        open { ArtistSongsScreen(controller, artist.id, artist.name) }
        until { controller.artistSongs.size == 100 && !controller.artistDetailLoading }
        // The list's "نمایش بیشتر" footer, below the screen, asks with the screen's default sort.
        pageToEnd({ controller.paging("artist:songs").hasMore }, { controller.artistSongs.size }) {
            controller.loadMoreArtistSongs(artist.id, "createdAt", "desc")
        }
        // Compared as sets, because the order depends on the sort and only completeness matters
        // here.
        assertEquals(own.map { it.id }.toSet(), controller.artistSongs.map { it.id }.toSet())

        tapText(ArtistSongFilter.Remix.label)
        // Waiting for both presence and absence makes sure the rows of the previous filter have
        // left the list, not just that the new ones arrived.
        until { shown("دریا (ریمیکس)") && !shown("Extra 100") }
        tapText(ArtistSongFilter.Original.label)
        until { shown("Extra 100") && !shown("دریا (ریمیکس)") }
        tapText(ArtistSongFilter.All.label)

        search("آسمان")
        until { controller.artistSongs.map { it.title } == listOf("آسمان") && !controller.artistDetailLoading }
        search("")
        // Clearing the search reloads only the first page of 100, not the list paged earlier.
        until { controller.artistSongs.size == 100 && !controller.artistDetailLoading }

        tapText("مرتب سازی")
        tapText(MusicSortMode.Oldest.title)
        // The expected head of the Oldest sort is the song with the smallest `createdAt` among the
        // artist's own songs.
        val oldest = own.minBy { it.createdAt }
        until { controller.artistSongs.firstOrNull()?.id == oldest.id && !controller.artistDetailLoading }
        // The list may keep a row of the old order at its top, with the new first rows above it: scroll up.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        seen(oldest.name)
    }

    @Test
    fun artistAlbumsPageListsTheStandInAlbums() {
        val albums = store { this.albums.values.filter { it.artist == artist.id } }
        open { ArtistAlbumsScreen(controller, artist.id, artist.name) }
        until { controller.artistAllAlbums.isNotEmpty() }
        assertEquals(albums.map { it.id }.toSet(), controller.artistAllAlbums.map { it.id }.toSet())
        seen(albums.first().name)
    }
}
