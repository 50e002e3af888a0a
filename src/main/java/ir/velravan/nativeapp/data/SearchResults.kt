/*
 * Carries search hits split by kind; albums reuse the playlist item type, and each list defaults
 * to empty.
 */
package ir.velravan.nativeapp.data

data class SearchResults(
    val music: List<Song> = emptyList(),
    val artists: List<ArtistItem> = emptyList(),
    val playlists: List<PlaylistItem> = emptyList(),
    val albums: List<PlaylistItem> = emptyList(),
)
