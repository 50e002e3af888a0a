package ir.velravan.nativeapp.ui.player

/**
 * LazyColumn content type for the lyric lines. Every line has the same
 * (null) content type.
 */
class LyricsContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up but not used for the content type.
        items[index]
        // One shared null type lets any line's slot be reused.
        return null
    }
}
