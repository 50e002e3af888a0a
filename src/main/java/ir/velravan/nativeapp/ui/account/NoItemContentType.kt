/*
 * Content-type function that returns null for every item.
 */
package ir.velravan.nativeapp.ui.account

internal object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
