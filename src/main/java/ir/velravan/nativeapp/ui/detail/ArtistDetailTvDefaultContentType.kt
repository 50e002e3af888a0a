package ir.velravan.nativeapp.ui.detail

// No content type for any item
object ArtistDetailTvDefaultContentType : (Any) -> Void? {
    /**
     * A Void? return type leaves null as the only possible result.
     */
    override fun invoke(item: Any): Void? = null
}
