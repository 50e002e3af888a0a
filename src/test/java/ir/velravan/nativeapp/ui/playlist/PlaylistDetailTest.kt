/*
 * Builds a catalogue playlist of 105 songs in the stub store and opens its detail through the
 * controller. It then checks the 100-song first page and the load-more footer, the Newest and
 * Popular sorts, play all, and following and then unfollowing. The follow state is checked in the
 * store and also in `controller.followedPlaylists`, which changes only when
 * `loadFollowedPlaylists` is called.
 */
package ir.velravan.nativeapp.ui.playlist

import ir.velravan.nativeapp.ScreenTestBase
import ir.velravan.nativeapp.addSongs
import ir.velravan.nativeapp.ui.ListsHost
import ir.velravan.stub.StubStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A catalogue playlist's detail as MainActivity's routes draw it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlaylistDetailTest : ScreenTestBase() {
    @Test
    fun songsSortLoadMorePlayAllAndFollowThenUnfollow() {
        // Adds 105 songs, five more than the first page of 100.
        val ids = server.addSongs("Track", 105)
        val playlist = store {
            val p = StubStore.Playlist(newId(), "سفر جاده", emptyList(), null, null, false, null, "2020-01-01T00:00:00.000Z", null)
            playlists[p.id] = p
            // Adds the songs to the playlist in id order; under Newest, `ids.last()` is expected
            // first.
            ids.forEach { playlistMusic += StubStore.PlaylistMusic(newId(), p.id, it, clock()) }
            // Three plays make `ids[7]` the most played song in the playlist, so Popular puts it
            // first.
            repeat(3) { plays += StubStore.Play(newId(), ids[7], null, clock()) }
            p
        }
        open { ListsHost(controller) {} }
        controller.openPlaylist(playlist.id, true, playlist.name)
        until { controller.playlistDetail?.songs?.size == 100 }
        // The first page keeps the order the songs were added in.
        assertEquals(ids.take(100), controller.playlistDetail!!.songs.map { it.id })
        // The list's "نمایش بیشتر" footer, below the screen. The screen loads the detail again when
        // it opens before the first load ends, which puts back the first page: ask again then.
        until {
            if (controller.playlistDetail?.songs?.size == 100) controller.loadMorePlaylistSongs(playlist.id)
            controller.playlistDetail?.songs?.size == 105
        }

        tapText(SongFilter.Newest.label)
        until { controller.playlistDetail?.songs?.firstOrNull()?.id == ids.last() }
        tapText(SongFilter.Popular.label)
        until { controller.playlistDetail?.songs?.firstOrNull()?.id == ids[7] }

        repeatOne()
        tapText("پخش همه")
        // Play all starts from the first row of the current sort, Popular, which is `ids[7]`.
        until { controller.player.current?.id == ids[7] }
        // Stops playback and clears the queue, so the player plays no part in the follow checks.
        controller.player.stopAndClear()

        val user = store { userByMobile(mobile)!!.id }
        tapText("دنبال کردن")
        until { store { follows.any { it.user == user && it.type == "playlist" && it.target == playlist.id } } }
        // The followed list is only refreshed by this explicit load, so the test reloads it after
        // each follow change.
        controller.loadFollowedPlaylists()
        until { controller.followedPlaylists.any { it.id == playlist.id } }
        tapText("دنبال شده")
        // Checks that the user follows no playlist of any kind, not only this one.
        until { store { follows.none { it.user == user && it.type == "playlist" } } }
        controller.loadFollowedPlaylists()
        until { controller.followedPlaylists.none { it.id == playlist.id } }
    }
}
