package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.Song

/** Looks up the plain collection item key by index. */
internal class PlainCollectionKeyAt(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    /**
     * Duplicate keys within one list make the lazy list throw.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
