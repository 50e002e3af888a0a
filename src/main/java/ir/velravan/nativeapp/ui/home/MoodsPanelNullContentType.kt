package ir.velravan.nativeapp.ui.home

/** Default content type for the moods panel items: every item shares the `null` type. */
internal object MoodsPanelNullContentType : (Any?) -> Any? {
    /**
     * One shared type lets any item's composition be reused for another.
     */
    override fun invoke(item: Any?): Any? = null
}
