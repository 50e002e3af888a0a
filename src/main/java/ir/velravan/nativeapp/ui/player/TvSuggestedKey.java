package ir.velravan.nativeapp.ui.player;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class TvSuggestedKey implements Function1 {
    final Function1 key;
    final List items;

    public TvSuggestedKey(Function1 key, List items) {
        this.key = key;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    /**
     * Maps a row position to its suggested song's key; index must be within items.
     */
    public final Object invoke(int index) {
        return key.invoke(items.get(index));
    }
}
