package ir.velravan.nativeapp.ui.player;

import kotlin.jvm.functions.Function1;

// Default content type for the suggested rows: none.
public final class TvSuggestedNoKey implements Function1 {
    /**
     * Returns null for every item, so all suggested rows share one content type.
     */
    public static final TvSuggestedNoKey INSTANCE = new TvSuggestedNoKey();

    @Override
    public final Void invoke(Object item) {
        return null;
    }
}
