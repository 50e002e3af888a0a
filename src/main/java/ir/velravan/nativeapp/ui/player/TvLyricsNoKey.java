package ir.velravan.nativeapp.ui.player;

import kotlin.jvm.functions.Function1;

// Default content type for the lyric rows: none.
public final class TvLyricsNoKey implements Function1 {
    public static final TvLyricsNoKey INSTANCE = new TvLyricsNoKey();

    /**
     * Returns null for every item, so all lyric rows share one content type.
     */
    @Override
    public final Void invoke(Object item) {
        return null;
    }
}
