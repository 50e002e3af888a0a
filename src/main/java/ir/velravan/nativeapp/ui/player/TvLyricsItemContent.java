package ir.velravan.nativeapp.ui.player;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.TextUnitKt;

import ir.velravan.nativeapp.data.LyricLine;
import ir.velravan.nativeapp.ui.theme.ThemeKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Draws one lyric line of a lazy list as plain text, taking the line by position from lyrics.
 */
public final class TvLyricsItemContent implements Function4 {
    final List lyrics;

    public TvLyricsItemContent(List lyrics) {
        this.lyrics = lyrics;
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
            dirty = changed | (composer.changed(scope) ? 4 : 2);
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
            // Index comes from the lazy list and must be within lyrics.
            LyricLine line = (LyricLine) lyrics.get(index);
            composer.startReplaceGroup(53223701);
            String text = line.getText();
            // White at 0.78 alpha; mask 14 leaves red, green and blue as in the original color.
            long color = Color.copy_wmQWz5c$default(Color.Companion.getWhite_0d7_KjU(), 0.78F, 0.0F, 0.0F, 0.0F, 14, null);
            long fontSize = TextUnitKt.getSp(15);
            // A 24sp line height over 15sp text gives 9sp of extra room per line.
            long lineHeight = TextUnitKt.getSp(24);
            TextKt.Text_Nvy7gAk(text, null, color, null, fontSize, null, null, ThemeKt.getYekan(), 0L, null, null,
                    lineHeight, 0, false, 0, 0, null, null, composer, 24960, 48, 259946);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
