/*
 * Gives every item the same null content type, whatever it is.
 */
package ir.velravan.nativeapp.ui.podcast

internal object EpisodeCarouselNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
