package ir.velravan.nativeapp.ui.player;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import ir.velravan.nativeapp.AppController;
import ir.velravan.nativeapp.data.CommentItem;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Draws one comment row of a lazy list, taking the comment by position from the list it was built
 * with.
 */
public final class TvCommentsItemContent implements Function4 {
    final List comments;
    final AppController controller;

    public TvCommentsItemContent(List comments, AppController controller) {
        this.comments = comments;
        this.controller = controller;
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
            // Index comes from the lazy list and must be within comments.
            CommentItem comment = (CommentItem) comments.get(index);
            // Keep this group key fixed so the row's state lines up between compositions.
            composer.startReplaceGroup(1310040264);
            TvPlayerScreenKt.TvCommentRow(comment, controller, composer,
                    CommentItem.$stable | AppController.$stable << 3);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
