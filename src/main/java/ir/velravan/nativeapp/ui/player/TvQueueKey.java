package ir.velravan.nativeapp.ui.player;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TvQueueKey implements Function1 {
    final Function2 key;
    final List items;

    public TvQueueKey(Function2 key, List items) {
        this.key = key;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    /**
     * Unlike the other key mappers, passes the position as well as the item, so keys may depend on
     * position.
     */
    public final Object invoke(int index) {
        return key.invoke(index, items.get(index));
    }
}
