package ir.velravan.nativeapp.ui.detail

import kotlin.jvm.functions.Function1

/**
 * Turns a lazy-list index into the content type of the item at that position.
 */
class ArtistDetailTvContentTypeIndex(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
