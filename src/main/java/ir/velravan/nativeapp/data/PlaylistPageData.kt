/*
 * Groups the playlist page's sections, each a list of PlaylistItem cards, into one immutable
 * value.
 */
package ir.velravan.nativeapp.data

/**
 * Every section defaults to an empty list, so a page can be built with only some sections given
 * and the rest left empty.
 */
data class PlaylistPageData(
    val categories: List<PlaylistItem> = emptyList(),
    val localPlaylists: List<PlaylistItem> = emptyList(),
    val foreignPlaylists: List<PlaylistItem> = emptyList(),
    val recommendedPlaylists: List<PlaylistItem> = emptyList(),
    val hundredPlaylists: List<PlaylistItem> = emptyList(),
    val instrumentalTheBestOf: List<PlaylistItem> = emptyList(),
    val instrumentalPlaylists: List<PlaylistItem> = emptyList(),
    val classicPlaylists: List<PlaylistItem> = emptyList(),
    val epicPlaylists: List<PlaylistItem> = emptyList(),
    val albums: List<PlaylistItem> = emptyList(),
)
