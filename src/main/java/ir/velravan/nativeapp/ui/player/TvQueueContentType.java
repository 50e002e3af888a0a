package ir.velravan.nativeapp.ui.player;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class TvQueueContentType implements Function1 {
    final List queue;

    public TvQueueContentType(List queue) {
        this.queue = queue;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    /**
     * Every queue row gets a null content type; the lookup still requires a valid index.
     */
    public final Object invoke(int index) {
        queue.get(index);
        return null;
    }
}
