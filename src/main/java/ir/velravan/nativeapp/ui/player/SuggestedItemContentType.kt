package ir.velravan.nativeapp.ui.player

// No content type is given for suggested items.
class SuggestedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw even though null is returned.
        items[index]
        return null
    }
}
