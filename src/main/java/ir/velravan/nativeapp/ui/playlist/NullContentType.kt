/*
 * Maps any item to null, giving all lazy-list items one shared content type.
 */
package ir.velravan.nativeapp.ui.playlist

    object NullContentType : (Any?) -> Void? {
      override fun invoke(item: Any?): Void? = null
    }
