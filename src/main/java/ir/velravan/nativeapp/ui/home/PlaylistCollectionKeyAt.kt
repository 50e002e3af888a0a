package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.PlaylistItem

/** Looks up the playlist collection item key by index. */
internal class PlaylistCollectionKeyAt(
    private val key: (PlaylistItem) -> Any,
    private val items: List<PlaylistItem>,
) : (Int) -> Any {
    /**
     * Duplicate keys within one list make the lazy list throw.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
