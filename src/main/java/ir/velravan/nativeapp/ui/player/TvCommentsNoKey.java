package ir.velravan.nativeapp.ui.player;

import kotlin.jvm.functions.Function1;

// Default content type for the comment rows: none.
public final class TvCommentsNoKey implements Function1 {
    /**
     * Returns null for every item, so all comment rows share one content type.
     */
    public static final TvCommentsNoKey INSTANCE = new TvCommentsNoKey();

    @Override
    public final Void invoke(Object item) {
        return null;
    }
}
