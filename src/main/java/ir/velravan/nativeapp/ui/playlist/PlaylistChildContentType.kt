/*
 * Turns an item-based content-type function into an index-based one by passing items[index]; an
 * out-of-range index throws.
 */
package ir.velravan.nativeapp.ui.playlist

    class PlaylistChildContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
      override operator fun invoke(index: Int): Any? = contentType(items[index])
    }
