/*
 * Turns a per-show content type function into an index lookup over the show list.
 */
package ir.velravan.nativeapp.ui.podcast

import ir.velravan.nativeapp.data.PodcastShow

class FollowedShowContentTypeLookup(
    private val contentType: (PodcastShow) -> Any?,
    private val items: List<PodcastShow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
