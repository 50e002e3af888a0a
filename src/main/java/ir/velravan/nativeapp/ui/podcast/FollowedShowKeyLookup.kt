/*
 * Turns a per-show key function into an index lookup; the index must be within items.
 */
package ir.velravan.nativeapp.ui.podcast

import ir.velravan.nativeapp.data.PodcastShow

class FollowedShowKeyLookup(
    private val key: (PodcastShow) -> Any,
    private val items: List<PodcastShow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
