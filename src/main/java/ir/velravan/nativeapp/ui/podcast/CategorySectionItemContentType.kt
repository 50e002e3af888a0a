/*
 * Supplies a null content type for every list index.
 */
package ir.velravan.nativeapp.ui.podcast

internal class CategorySectionItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
