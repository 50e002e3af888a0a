/*
 * Key function that ignores its argument and always returns null.
 */
package ir.velravan.nativeapp.ui.account

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
