package ir.velravan.nativeapp.ui.home

/** Default content type for the plain collection items: every item shares the `null` type. */
internal object PlainCollectionNullContentType : (Any?) -> Any? {
    /**
     * One shared type lets any song's composition be reused for another.
     */
    override fun invoke(item: Any?): Any? = null
}
