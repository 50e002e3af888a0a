/*
 * Sends the save action, then moves the song to the front of savedSongs or removes it, and shows a
 * toast. A failure reverts the override.
 */
package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppController.toggleSave(song: Song, next: Boolean) {
    try {
        // The same save_music action is sent for saving and unsaving; next only steers the local
        // update.
        withContext(Dispatchers.IO) { api.createAction(prefs.authToken, song.id, "save_music") }
        // A newly saved song always moves to the front of the list.
        savedSongs = if (next) listOf(song) + savedSongs.filter { it.id != song.id } else savedSongs.filter { it.id != song.id }
        showToast(if (next) "آهنگ ذخیره شد." else "از ذخیره‌شده‌ها حذف شد.")
    } catch (e: Exception) { savedOverrides[song.id] = !next; showToast(e.message ?: "خطا در ذخیره آهنگ") }
}
