package ir.velravan.nativeapp.ui.player

// Every item shares the default (null) content type
internal class PlaylistItemTypeProvider(private val items: List<out Any?>) : (Int) -> Any? {
    /**
     * The lookup throws for an index outside items, even though the result is always null.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
