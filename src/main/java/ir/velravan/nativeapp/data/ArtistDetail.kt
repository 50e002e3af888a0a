/*
 * Artist record with nullable counts and description; following defaults to false, related songs
 * and artists to empty.
 */
package ir.velravan.nativeapp.data

data class ArtistDetail(
    val id: String,
    val name: String,
    val coverUrl: String?,
    val totalPlays: Int? = null,
    val followersCount: Int? = null,
    val description: String? = null,
    val isFollowing: Boolean = false,
    val relatedMusic: List<Song> = emptyList(),
    val relatedArtists: List<ArtistItem> = emptyList(),
)
