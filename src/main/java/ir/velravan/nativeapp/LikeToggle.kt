/*
 * Runs the song's like request on the IO dispatcher. On success it updates likedSongs and shows a
 * toast; on failure it records an override and shows the error.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppController.likeToggle(next: Boolean, song: Song) {
    try {
        withContext(Dispatchers.IO) { likeRequest(song) }
        // When liking, the song moves to the front and earlier entries with its id are dropped;
        // when unliking, only those entries are dropped.
        likedSongs = if (next) listOf(song) + likedSongs.filterNot { it.id == song.id } else likedSongs.filterNot { it.id == song.id }
        showToast(if (next) "آهنگ لایک شد." else "لایک برداشته شد.")
    } catch (ex: Exception) {
        // Runs when any step in the try block throws and stores the opposite of next for this song
        // id.
        likedOverrides[song.id] = !next
        showToast(ex.message ?: "خطا در ثبت لایک")
    }
}
