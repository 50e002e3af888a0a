package ir.velravan.nativeapp.ui.home

import ir.velravan.nativeapp.data.PlaylistItem

/** Looks up the moods panel item content type by index. */
internal class MoodsPanelContentTypeAt(
    private val contentType: (PlaylistItem) -> Any?,
    private val items: List<PlaylistItem>,
) : (Int) -> Any? {
    /**
     * Items returning equal types can reuse each other's composed slots.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
