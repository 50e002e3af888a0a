/*
 * Binds one playlist to a click callback, so each argument-free invocation forwards that same
 * playlist.
 */
package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.PlaylistItem

internal class GroupedPlaylistClick(
    private val onPlaylistClick: (PlaylistItem) -> Unit,
    private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        onPlaylistClick(item)
    }
}
