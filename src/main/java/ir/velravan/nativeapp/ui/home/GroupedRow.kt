/*
 * Holds the data for one home-screen row: a title, an optional icon, a RowKind, and lists of
 * songs, playlists or artists.
 */
package ir.velravan.nativeapp.ui.home

import androidx.compose.ui.graphics.vector.ImageVector
import ir.velravan.nativeapp.data.ArtistItem
import ir.velravan.nativeapp.data.PlaylistItem
import ir.velravan.nativeapp.data.Song

/**
 * Each list defaults to empty and seeAll defaults to true. Nothing here ties which list is filled
 * to kind.
 */
data class GroupedRow(
    val title: String,
    val icon: ImageVector? = null,
    val kind: RowKind,
    val songs: List<Song> = emptyList(),
    val playlists: List<PlaylistItem> = emptyList(),
    val artists: List<ArtistItem> = emptyList(),
    val seeAll: Boolean = true,
)
