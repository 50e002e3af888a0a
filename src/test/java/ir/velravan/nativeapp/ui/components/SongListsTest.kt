/*
 * Unit-checks the song-list helpers without Android. apiSortBy and apiOrder map each MusicSortMode
 * to the server's sort field and direction, sortSongs applies the same order to a list held
 * locally, and filterArtistSongs splits songs by versionType.
 */
package ir.velravan.nativeapp.ui.components

import ir.velravan.nativeapp.data.Song
import org.junit.Assert.assertEquals
import org.junit.Test

class SongListsTest {
    /**
     * Builds a Song that sets only the fields a sort or filter reads; its title is "t" plus the
     * id.
     */
    private fun song(id: String, createdAt: String? = null, plays: Int? = null, recent: Int? = null, own: Int? = null, likes: Int? = null, version: String? = null) =
        Song(id, "t$id", null, listOf("a"), createdAt = createdAt, playCount = plays, recentPlayCount = recent, ownPlayCount = own, likesCount = likes, versionType = version)

    @Test
    fun velravanKeepsTheServerOrder() {
        val list = listOf(song("b", "2024-02"), song("a", "2024-03"))
        assertEquals("velravan" to "desc", apiSortBy(MusicSortMode.Velravan) to apiOrder(MusicSortMode.Velravan))
        // Velravan mode keeps the list exactly as given, even though its dates are out of order.
        assertEquals(list, sortSongs(list, MusicSortMode.Velravan))
    }

    @Test
    fun dateModesAskByCreatedAtAndSortTheSameWay() {
        val list = listOf(song("mid", "2024-02-01"), song("none"), song("new", "2024-05-01"), song("old", "2023-01-01"))
        assertEquals("createdAt" to "desc", apiSortBy(MusicSortMode.Newest) to apiOrder(MusicSortMode.Newest))
        assertEquals("createdAt" to "asc", apiSortBy(MusicSortMode.Oldest) to apiOrder(MusicSortMode.Oldest))
        // The song with no createdAt goes last in both the newest and the oldest order.
        assertEquals(listOf("new", "mid", "old", "none"), sortSongs(list, MusicSortMode.Newest).map { it.id })
        assertEquals(listOf("old", "mid", "new", "none"), sortSongs(list, MusicSortMode.Oldest).map { it.id })
    }

    @Test
    fun countModesAskDescendingByTheirCountField() {
        // Each count mode sorts descending on its own field, and a null count goes last: y has no
        // likes and ends MostLiked, z has no plays and ends Popular.
        val list = listOf(
            song("x", plays = 5, recent = 9, own = 1, likes = 2),
            song("y", plays = 7, recent = 1, own = 3, likes = null),
            song("z", plays = null, recent = 4, own = 2, likes = 8),
        )
        val expected = mapOf(
            MusicSortMode.Popular to ("playCount" to listOf("y", "x", "z")),
            MusicSortMode.RecentPopular to ("recentPlayCount" to listOf("x", "z", "y")),
            MusicSortMode.MyMostPlayed to ("ownPlayCount" to listOf("y", "z", "x")),
            MusicSortMode.MostLiked to ("likesCount" to listOf("z", "x", "y")),
        )
        // mode.name labels each assertion, so a failure shows which mode broke.
        for ((mode, want) in expected) {
            assertEquals(mode.name, want.first, apiSortBy(mode))
            assertEquals(mode.name, "desc", apiOrder(mode))
            assertEquals(mode.name, want.second, sortSongs(list, mode).map { it.id })
        }
    }

    @Test
    fun artistFilterSplitsOriginalsFromRemixes() {
        val list = listOf(song("1", version = "remix"), song("2"), song("3", version = "Remix"), song("4", version = "live"))
        // Remix matching ignores case, as "remix" and "Remix" show; any other versionType, or
        // none, counts as Original.
        assertEquals(listOf("1", "3"), filterArtistSongs(list, ArtistSongFilter.Remix).map { it.id })
        assertEquals(listOf("2", "4"), filterArtistSongs(list, ArtistSongFilter.Original).map { it.id })
        assertEquals(list, filterArtistSongs(list, ArtistSongFilter.All))
    }
}
