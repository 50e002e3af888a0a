package ir.velravan.nativeapp.ui.components

/**
 * Positions live only in memory, for the process lifetime.
 */
object ScreenScrollMemory {
    private val vertical = mutableMapOf<String, Int>()
    private val lazy = mutableMapOf<String, Pair<Int, Int>>()

    fun vertical(key: String): Int = vertical[key] ?: 0
    /**
     * Unknown keys give index 0, offset 0: list top.
     */
    fun lazy(key: String): Pair<Int, Int> = lazy[key] ?: 0 to 0

    fun saveVertical(key: String, value: Int) {
        vertical[key] = value
    }

    fun saveLazy(key: String, index: Int, offset: Int) {
        lazy[key] = index to offset
    }
}
