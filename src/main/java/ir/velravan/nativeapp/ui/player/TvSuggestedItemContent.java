package ir.velravan.nativeapp.ui.player;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import ir.velravan.nativeapp.AppController;
import ir.velravan.nativeapp.data.Song;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/**
 * Draws one suggested song row with a click handler that plays it against suggestedSongs.
 */
public final class TvSuggestedItemContent implements Function4 {
    final List suggestions;
    final AppController controller;
    final List suggestedSongs;

    public TvSuggestedItemContent(List suggestions, AppController controller, List suggestedSongs) {
        this.suggestions = suggestions;
        this.controller = controller;
        this.suggestedSongs = suggestedSongs;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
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
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Index comes from the lazy list and must be within suggestions.
            final Song song = (Song) suggestions.get(index);
            composer.startReplaceGroup(262369819);
            // Reuse the click handler until the controller, song or list changes.
            boolean invalid = composer.changedInstance(controller) | composer.changedInstance(song)
                    | composer.changedInstance(suggestedSongs);
            Object onClick = composer.rememberedValue();
            // Empty means nothing has been stored in this slot yet, so the first composition
            // always builds a handler.
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        controller.playSong(song, suggestedSongs);
                        return Unit.INSTANCE;
                    }
                };
                composer.updateRememberedValue(onClick);
            }
            // Suggested rows are never active and show no meta text; 0x1b0 flags those constant
            // false and null arguments as static.
            TvPlayerScreenKt.TvSongRow(song, false, null, (Function0) onClick, composer, Song.$stable | 0x1b0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
