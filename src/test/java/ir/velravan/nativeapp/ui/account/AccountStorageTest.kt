/*
 * Exercises the song collections kept per user and on the device: liked and saved lists with
 * paging and removal, recent plays sorted locally, downloaded files, songs held in PlaybackCache
 * and the offline screen at start. Server-side state is seeded into the StubStore before a screen
 * opens; device-side state goes through DownloadStore and the player directly. Each test opens one
 * screen with open, then polls with until, because loading finishes off the main thread.
 */
package ir.velravan.nativeapp.ui.account

import android.net.ConnectivityManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import ir.velravan.nativeapp.AppScreen
import ir.velravan.nativeapp.PlaybackCache
import ir.velravan.nativeapp.ScreenTestBase
import ir.velravan.nativeapp.addSongs
import ir.velravan.nativeapp.data.AppPrefs
import ir.velravan.nativeapp.data.DownloadStore
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.MusicSortMode
import ir.velravan.nativeapp.ui.offline.OfflineScreen
import ir.velravan.nativeapp.ui.signIn
import ir.velravan.stub.StubStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Liked, saved and recent songs, downloads, cached songs and the offline start, each screen as MainActivity draws it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AccountStorageTest : ScreenTestBase() {
    /**
     * Two fixed songs with distinct ids and titles, shared by the download, cache and offline
     * tests.
     */
    private val a = Song("6a7000040000000000000001", "دریا", null, listOf("سایه روشن"))
    private val b = Song("6a7000040000000000000002", "شب بی‌ستاره", null, listOf("سایه روشن"))

    /** Puts songs into the download store the way a finished download does, against the stand-in. */
    private fun download(vararg songs: Song) = runBlocking {
        // Each call builds a new DownloadStore over the app's prefs; runBlocking makes every
        // download finish before the test goes on to open a screen.
        val downloads = DownloadStore(app, AppPrefs(app))
        songs.forEach { downloads.download(it, "${server.baseUrl}/media/audio/${it.id}.wav") }
    }

    @Test
    fun likedAndSavedSongsPageAndPlayAndUnsave() {
        val user = signIn(server, mobile)
        val liked = server.addSongs("Liked", 101)
        store {
            // Like i is stamped i seconds before now, so liked[0] is newest and the first page of
            // 100 equals liked.take(100); the single save is also liked[0].
            liked.forEachIndexed { i, id -> likes += StubStore.Mark(newId(), user, id, clock() - i * 1000L) }
            saves += StubStore.Mark(newId(), user, liked[0], clock())
        }
        var likedList by mutableStateOf(true)
        // likedList is compose state, so setting it to false later recomposes the same screen as
        // the saved list without opening it again.
        open(signedIn = false) { AccountSongsScreen(controller, likedList) }
        until { controller.likedSongs.size == 100 }
        assertEquals(liked.take(100), controller.likedSongs.map { it.id })
        pageToEnd({ controller.songsListHasMore }, { controller.likedSongs.size }) { controller.loadMoreActionSongs(true) }
        assertEquals(101, controller.likedSongs.size)
        repeatOne()
        tapText("Liked 1")
        until { controller.player.current?.id == liked[1] }
        // The first remove-like button belongs to liked[0], the newest row; its title must leave
        // the UI and its like must leave the store.
        compose.onAllNodesWithContentDescription("برداشتن پسند")[0].tap()
        until { compose.onAllNodesWithText("Liked 0").fetchSemanticsNodes().isEmpty() }
        until { store { likes.none { it.user == user && it.music == liked[0] } } }

        likedList = false
        // Only liked[0] was saved, so the saved list must hold exactly that one id.
        until { controller.savedSongs.map { it.id } == listOf(liked[0]) }
        compose.onNodeWithContentDescription("برداشتن ذخیره").tap()
        until { store { saves.none { it.user == user } } }
    }

    @Test
    fun recentSongsSortLocallyFromTheSheet() {
        val user = signIn(server, mobile)
        // All three plays share the same clock() value, so any order on screen comes from the
        // release-date sort, not from play time.
        val heard = server.addSongs("Heard", 3) // released in this order
        store { heard.forEach { plays += StubStore.Play(newId(), it, user, clock()) } }
        open(signedIn = false) { RecentSongsScreen(controller) }
        // Top edge of a title's node in root coordinates; a smaller value means the row is drawn
        // higher.
        fun top(title: String) = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top
        until { controller.recentSongs.size == 3 }
        seen("Heard 0")
        assertTrue(top("Heard 2") < top("Heard 0")) // newest release first
        tapText("مرتب سازی")
        // Picking Oldest reorders the list locally, so Heard 0 now sits above Heard 2.
        tapText(MusicSortMode.Oldest.title)
        assertTrue(top("Heard 0") < top("Heard 2"))
    }

    @Test
    fun downloadsListRemoveOneAndClearAll() {
        download(a, b)
        open { DownloadedSongsScreen(controller) }
        until { controller.downloadedSongs.size == 2 }
        seen(a.title)
        // Deleting the first row must drop one download. Clearing all must empty both the
        // controller's list and a newly built DownloadStore, so the files are gone from the store
        // itself, not only from the screen.
        compose.onAllNodesWithContentDescription("حذف آهنگ")[0].tap()
        until { controller.downloadedSongs.size == 1 }
        compose.onNodeWithText("پاک کردن همه دانلودها").tap()
        until { controller.downloadedSongs.isEmpty() }
        assertTrue(DownloadStore(app, AppPrefs(app)).list().isEmpty())
    }

    @Test
    fun playedSongsShowAsCachedPlayWithTheStandInStoppedAndClear() {
        open { DownloadedSongsScreen(controller) }
        repeatOne()
        // Each song plays until PlaybackCache reports its audio URL fully cached, which is what
        // lets it show as cached below.
        listOf(a, b).forEach { song ->
            controller.playSong(song, listOf(song))
            until { controller.player.current?.id == song.id && PlaybackCache.isFullyCached(controller.player.current?.audioUrl) }
        }
        // With the player stopped and cleared, refreshCachedSongs must list both songs in the
        // cached section.
        controller.player.stopAndClear()
        controller.refreshCachedSongs()
        seen("کش‌شده‌ها")
        seen(a.title)
        seen(b.title)

        // With the server stopped, playing song a can only use the cached audio.
        server.stop()
        tapText(a.title)
        until { controller.player.current?.id == a.id && controller.player.isPlaying }
        controller.player.stopAndClear()

        // Deleting one cached row leaves one delete button; clearing all the caches ends on the
        // empty-downloads message.
        compose.onAllNodesWithContentDescription("حذف آهنگ")[0].tap()
        until { compose.onAllNodesWithContentDescription("حذف آهنگ").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("پاک کردن همه کش‌ها").tap()
        seen("هنوز آهنگی دانلود نکرده‌اید.")
    }

    @Test
    fun offlineAtStartListsDownloadsThatPlayAndRetryGoesHome() {
        download(a)
        // No active network at all: the device is offline.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        open { OfflineScreen(controller) }
        // The controller must already be on Offline as soon as the screen opens.
        assertEquals(AppScreen.Offline, controller.screen)
        tapText(a.title)
        until { controller.player.current?.id == a.id }
        controller.player.stopAndClear()
        // The network is restored before the retry tap, so the retry can reach Home.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        tapText("تلاش دوباره برای اتصال")
        until { controller.screen == AppScreen.Home }
    }
}
