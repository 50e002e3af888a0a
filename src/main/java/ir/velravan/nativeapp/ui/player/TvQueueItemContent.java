package ir.velravan.nativeapp.ui.player;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import ir.velravan.nativeapp.AppController;
import ir.velravan.nativeapp.data.JsonUtilsKt;
import ir.velravan.nativeapp.data.Song;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/**
 * Draws one queue row: a song with its position or playing status, and a click handler that plays
 * it.
 */
public final class TvQueueItemContent implements Function4 {
    final List queue;
    final AppController controller;
    final List queuedSongs;

    public TvQueueItemContent(List queue, AppController controller, List queuedSongs) {
        this.queue = queue;
        this.controller = controller;
        this.queuedSongs = queuedSongs;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma");
        // Collect which of the scope and index changed since the last composition.
        int dirty;
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips only when dirty & 0x93 equals 146: scope and index unchanged (2 and 16 set), 128
        // set, and low bit 1 clear.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            // Index comes from the lazy list and must be within queue.
            final Song song = (Song) queue.get(index);
            composer.startReplaceGroup(1301109658);
            // Active is decided by position alone, so repeated songs elsewhere in the queue are
            // not marked.
            boolean isActive = index == controller.getPlayer().getCurrentIndex();
            // The current row shows the fixed status text; others show a one-based position in
            // Persian digits, e.g. index 0 shows 1.
            String meta = index == controller.getPlayer().getCurrentIndex()
                    ? "در حال پخش"
                    : JsonUtilsKt.toPersianDigits(String.valueOf(index + 1));
            // Reuse the click handler until the controller, song or queue changes.
            boolean invalid = composer.changedInstance(controller) | composer.changedInstance(song)
                    | composer.changedInstance(queuedSongs);
            Object onClick = composer.rememberedValue();
            // Empty means nothing has been stored in this slot yet, so the first composition
            // always builds a handler.
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Plays with queuedSongs as the list, which need not be the same list as
                        // queue.
                        controller.playSong(song, queuedSongs);
                        return Unit.INSTANCE;
                    }
                };
                composer.updateRememberedValue(onClick);
            }
            TvPlayerScreenKt.TvSongRow(song, isActive, meta, (Function0) onClick, composer, Song.$stable);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
