package ir.velravan.nativeapp.ui.player;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class TvLyricsContentType implements Function1 {
    final Function1 contentType;
    final List items;

    public TvLyricsContentType(Function1 contentType, List items) {
        this.contentType = contentType;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    /**
     * Takes the item at this position and asks the supplied function for its content type; index
     * must be within items.
     */
    public final Object invoke(int index) {
        return contentType.invoke(items.get(index));
    }
}
