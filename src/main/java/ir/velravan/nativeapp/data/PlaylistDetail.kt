/*
 * Holds one playlist's details as an immutable value: title, cover, optional counts, follow and
 * ownership flags, and its songs.
 */
package ir.velravan.nativeapp.data

data class PlaylistDetail(
    val id: String,
    val title: String,
    val coverUrl: String?,
    val description: String? = null,
    val totalPlays: Int? = null,
    val followersCount: Int? = null,
    val isFollowing: Boolean = false,
    val hasChild: Boolean = false,
    val songs: List<Song> = emptyList(),
    val totalSongs: Int = 0,
    val isOwned: Boolean = false,
)
