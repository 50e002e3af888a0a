/*
 * Tests three see-all screens, each paged through the stub server until `hasMore` turns false:
 * artists, the trending ranking and comments. `openSeeAll` composes whichever see-all route is
 * current. Each test therefore sets up the content first, then calls the controller's open
 * function to switch routes, and waits for the first page before paging. Every test ends by
 * comparing the controller's paged list, as a set of ids, with the matching records read directly
 * from the stub store.
 */
package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.Route
import ir.velravan.nativeapp.ScreenTestBase
import ir.velravan.nativeapp.TrendPeriod
import ir.velravan.nativeapp.addSongs
import ir.velravan.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The artists, trending and comments see-all screens as MainActivity's routes draw them, paging through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SeeAllTest : ScreenTestBase() {
    private fun openSeeAll() = open {
        // The screen follows `controller.currentRoute` on every recomposition. Any other route
        // draws nothing, so composing before the route is opened is harmless.
        when (val r = controller.currentRoute) {
            is Route.ArtistSeeAllRoute -> ArtistSeeAllScreen(controller, r)
            is Route.CommentsSeeAllRoute -> CommentsSeeAllScreen(controller, r)
            is Route.TrendingSeeAllRoute -> TrendingSeeAllScreen(controller)
            else -> {}
        }
    }

    @Test
    fun artistsSeeAllPagesToTheEnd() {
        // Adds 105 local artists, so the local total is above the first page of 100 and needs at
        // least one more page.
        store { repeat(105) { i -> newId().let { artists[it] = StubStore.Artist(it, "خواننده $i", "local", emptyList(), null) } } }
        // The expected result includes every local artist in the store, not only the 105 added
        // here.
        val local = store { artists.values.filter { it.subType == "local" }.map { it.id }.toSet() }
        openSeeAll()
        controller.openArtistSeeAll("همه\u0654 هنرمندان", subType = "local")
        until { controller.seeAllArtists.size == 100 && !controller.seeAllLoading }
        seen(controller.seeAllArtists.first().name)
        // `pageToEnd` calls `loadMoreArtistSeeAll` while `hasMore` is true, judging progress by
        // the list size.
        pageToEnd({ controller.paging("seeall:artists").hasMore }, { controller.seeAllArtists.size }) { controller.loadMoreArtistSeeAll(subType = "local") }
        assertEquals(local, controller.seeAllArtists.map { it.id }.toSet())
        assertFalse(controller.paging("seeall:artists").hasMore)
    }

    @Test
    fun trendingSeeAllPagesTheWeekRanking() {
        val hits = server.addSongs("Hit", 105)
        // One play for each hit, one hour (3,600,000 ms) ago, well inside the 7-day window.
        store { hits.forEach { plays += StubStore.Play(newId(), it, null, clock() - 3600_000L) } }
        // The expected ranking holds the distinct songs with a play within 7 × 24 × 3600_000 =
        // 604,800,000 ms, limited to local, non-podcast songs.
        val ranked = store {
            plays.filter { it.at >= clock() - 7 * 24 * 3600_000L }.map { it.music }
                .filter { songs[it]?.subType == "local" && songs[it]?.podcast == null }.toSet()
        }
        openSeeAll()
        controller.openTrendingSeeAll(TrendPeriod.Week)
        until { controller.trendItems.size == 100 && !controller.trendLoading }
        seen(controller.trendItems.first().title)
        pageToEnd({ controller.trendHasMore }, { controller.trendItems.size }) { controller.loadMoreTrend() }
        assertEquals(ranked, controller.trendItems.map { it.id }.toSet())
    }

    @Test
    fun commentsSeeAllPagesAnonymousAndSignedSeparately() {
        openSeeAll()
        // Adds 25 anonymous and 25 signed comments on the same music id, all by the signed-in
        // user.
        store {
            val user = userByMobile(mobile)!!.id
            repeat(25) { i ->
                comments += StubStore.Comment(newId(), user, "6a7000040000000000000001", "ناشناس $i", true, 0, clock() + i)
                comments += StubStore.Comment(newId(), user, "6a7000040000000000000001", "نظر $i", false, 0, clock() + i)
            }
        }
        // Each pair is the anonymous flag and the text expected at the top of that list.
        listOf(true to "ناشناس 24", false to "نظر 24").forEach { (anonymous, newest) ->
            val expected = store { comments.filter { it.isAnonymous == anonymous }.map { it.id }.toSet() }
            controller.openCommentsSeeAll("نظرات", emptyList(), anonymous)
            // The first page holds 20 comments, so 25 of each kind needs one more page.
            until { controller.seeAllComments.size == 20 && !controller.seeAllLoading }
            seen(newest)
            pageToEnd({ controller.paging("seeall:comments").hasMore }, { controller.seeAllComments.size }) { controller.loadMoreCommentsSeeAll(anonymous) }
            assertEquals(expected, controller.seeAllComments.map { it.id }.toSet())
            // Goes back to the previous route, so the next pass opens the see-all screen again
            // with the other flag.
            controller.back()
        }
    }
}
