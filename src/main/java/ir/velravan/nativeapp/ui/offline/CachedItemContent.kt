package ir.velravan.nativeapp.ui.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

class CachedItemContent(
    private val items: List<Song>,
    private val controller: AppController,
    private val cached: List<Song>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Bits 4–5 clear means index is compared here: 32 if changed, 16 if same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked dirty equals 146 (2+16+128). With changed=0 and
        // nothing changed, dirty is 18, so it runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val song = items[index]
            composer.startReplaceGroup(-1466441592)
            // Passes false and the cached list, where DownloadedItemContent passes true.
            OfflineTrack(
                controller, song, cached, false, composer,
                AppController.`$stable` or 0xc00 or (Song.`$stable` shl 3)
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only on the skip path, because the executed branch returns first.
        composer.skipToGroupEnd()
    }
}
