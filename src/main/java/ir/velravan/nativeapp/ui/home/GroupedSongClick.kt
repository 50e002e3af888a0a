/*
 * Binds a song and its row to a click callback, and forwards the song with the row's songs.
 */
package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.Song

internal class GroupedSongClick(
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val song: Song,
    private val row: GroupedRow
) : () -> Unit {
    override fun invoke() {
        // row.songs is read when the click happens, not when this is constructed.
        onSongClick(song, row.songs)
    }
}
