package ir.velravan.nativeapp.data

/** One synced lyric line: its start in seconds and its text. */
data class LyricLine(val time: Float, val text: String)
