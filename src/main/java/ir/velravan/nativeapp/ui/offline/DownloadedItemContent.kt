/*
 * Renders one row by taking the song at index from items and passing it to OfflineTrack with the
 * controller, the downloaded list and true; an out-of-range index throws.
 */
package ir.velravan.nativeapp.ui.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

class DownloadedItemContent(
    private val items: List<Song>,
    private val controller: AppController,
    private val downloaded: List<Song>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        OfflineTrack(controller, song, downloaded, true)
    }
}
