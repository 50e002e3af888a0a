package ir.velravan.nativeapp.ui.detail

// No key for any item
object ArtistDetailTvDefaultKey : Function1<Any, Void?> {
    /**
     * A Void? return type leaves null as the only possible result.
     */
    override fun invoke(item: Any): Void? = null
}
