package ir.velravan.nativeapp.data

/**
 * Combined home feed. Each list defaults to empty when not supplied.
 */
data class HomeData(
    val hero: List<PlaylistItem> = emptyList(),
    val newSpecial: List<Song> = emptyList(),
    val localArtists: List<ArtistItem> = emptyList(),
    val foreignArtists: List<ArtistItem> = emptyList(),
    val rapArtists: List<ArtistItem> = emptyList(),
    val newLocal: List<Song> = emptyList(),
    val newForeign: List<Song> = emptyList(),
    val popularLocal: List<Song> = emptyList(),
    val popularForeign: List<Song> = emptyList(),
    val newRap: List<Song> = emptyList(),
    val userRecomLocal: List<Song> = emptyList(),
    val userRecomForeign: List<Song> = emptyList(),
    val thisIs: List<PlaylistItem> = emptyList(),
    val localPlaylists: List<PlaylistItem> = emptyList(),
    val foreignPlaylists: List<PlaylistItem> = emptyList(),
    val recommendedPlaylists: List<PlaylistItem> = emptyList(),
    val instrumentalPlaylists: List<PlaylistItem> = emptyList(),
    val moods: List<PlaylistItem> = emptyList(),
    val remix: List<Song> = emptyList(),
    val anonymousComments: List<CommentItem> = emptyList(),
    val userComments: List<CommentItem> = emptyList()
)
