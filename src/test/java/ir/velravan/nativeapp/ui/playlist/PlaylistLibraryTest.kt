/*
 * Opens the playlist library inside ListsHost and checks, through the shared controller, that taps
 * lead to the expected routes and that a search pages past its first 100 results. Each test waits
 * on controller state with until, acts by text or semantics action, then casts
 * controller.currentRoute to the route type it expects, so a wrong route fails as a cast error.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import ir.velravan.nativeapp.Route
import ir.velravan.nativeapp.ScreenTestBase
import ir.velravan.nativeapp.ui.ListsHost
import ir.velravan.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Playlists tab's library as MainActivity draws it, its routes in place, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlaylistLibraryTest : ScreenTestBase() {
    private fun back() {
        controller.back()
        settle()
    }

    @Test
    fun libraryStaticCategorySeeAllAndPosterOpen() {
        open { ListsHost(controller) { PlaylistLibraryScreen(controller) } }
        until { controller.playlistPage != null }
        seen("پلی‌لیست‌های ایرانی")
        // The first entry whose isAlbum is false; its tagId must come back in the
        // PlaylistListRoute that the tap opens.
        val category = staticLibraryCategories.first { !it.isAlbum }
        tapText(category.title)
        assertEquals(category.tagId, (controller.currentRoute as Route.PlaylistListRoute).tagId)
        back()
        tapText("نمایش همه")
        assertEquals("پلی‌لیست‌های ایرانی", (controller.currentRoute as Route.PlaylistSeeAllRoute).title)
        back()
        val poster = controller.playlistPage!!.localPlaylists.first()
        tapText(poster.title, last = true) // the root categories above may share its title
        assertEquals(poster.id, (controller.currentRoute as Route.PlaylistDetailRoute).id)
    }

    @Test
    fun searchPlaylistsPagesWithLoadMore() {
        store {
            // 105 matching playlists is five more than the 100 the first page is awaited at, so
            // one loadMore must bring exactly five; the createdAt seconds cycle with i % 60, so i
            // = 61 gives :01.
            repeat(105) { i ->
                val id = newId()
                playlists[id] = StubStore.Playlist(id, "حماسه $i", emptyList(), null, null, false, null, "2020-01-01T00:00:%02d.000Z".format(i % 60), null)
            }
        }
        open { ListsHost(controller) { PlaylistLibraryScreen(controller) } }
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("حماسه")) }
        // Waiting for the loading flag as well keeps loadMore from starting while the first page
        // is still in flight.
        until { controller.playlistSearchResults.size == 100 && !controller.playlistSearchLoading }
        seen(controller.playlistSearchResults.first().title)
        controller.loadMorePlaylistSearch() // the results' "نمایش بیشتر" footer, below the screen
        until { controller.playlistSearchResults.size == 105 }
        assertTrue(controller.playlistSearchResults.all { it.title.startsWith("حماسه") })
    }
}
