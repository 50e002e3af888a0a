package ir.velravan.nativeapp.ui.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song

class DownloadedItemContent(
    private val items: List<Song>,
    private val controller: AppController,
    private val downloaded: List<Song>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1–2 clear means the caller gave no verdict on scope, so compare it: 4 if changed, 2
        // if same.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked dirty equals 146 (2+16+128). For example, changed=0 with
        // scope and index unchanged gives 18, so it still runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val song = items[index]
            composer.startReplaceGroup(616109860)
            // Passes true and the downloaded list, where CachedItemContent passes false and
            // cached.
            OfflineTrack(
                controller, song, downloaded, true, composer,
                AppController.`$stable` or 0xc00 or (Song.`$stable` shl 3)
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only when the body is skipped, because the executed path returns early.
        composer.skipToGroupEnd()
    }
}
