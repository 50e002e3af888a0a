package ir.velravan.nativeapp.ui.account

/**
 * Gives every item a null key, so items are keyed by position.
 */
private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
