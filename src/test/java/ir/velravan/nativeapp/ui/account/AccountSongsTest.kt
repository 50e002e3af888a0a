/*
 * Checks that the account tab's recently played list puts the most recent play first and pages
 * past the first hundred songs. The test stores 101 plays spaced one minute apart, opens the list
 * through the account tab, checks the first page, then pages until every song is loaded.
 */
package ir.velravan.nativeapp.ui.account

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.AppTestBase
import ir.velravan.nativeapp.addSongs
import ir.velravan.nativeapp.ui.signIn
import ir.velravan.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account tab's recent songs, in MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountSongsTest : AppTestBase() {
    private val mobile = "09350000001"

    private fun <T> store(block: StubStore.() -> T): T = synchronized(server.store) { server.store.block() }

    /**
     * Launches the app, taps the account tab and then the given entry, and returns the controller
     * so the test can check its lists.
     */
    private fun openFromAccount(label: String): AppController = launch().also {
        tap("حساب")
        tap(label)
    }

    @Test
    fun recentSongsComeNewestPlayedFirstWithLoadMore() {
        val user = signIn(server, mobile)
        val played = server.addSongs("Played", 101)
        val now = System.currentTimeMillis()
        // Play i is stamped i minutes before now, so played[0] is newest and the expected order is
        // the order the songs were added.
        store { played.forEachIndexed { i, id -> plays += StubStore.Play(newId(), id, user, now - i * 60_000L) } }
        val c = openFromAccount("اخیراً شنیده‌شده")
        waitUntil("first page") { c.recentSongs.size == 100 }
        assertEquals(played.take(100), c.recentSongs.map { it.id })
        // pageToEnd must end at 101 once loadMoreRecentSongs has fetched the one song beyond the
        // first page of 100.
        assertEquals(101, pageToEnd(100, { c.recentSongs.size }, { c.recentSongsHasMore }, c::loadMoreRecentSongs))
    }
}
