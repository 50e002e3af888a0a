package ir.velravan.nativeapp.data

/**
 * The media links that `play_music` answers; `best` prefers the highest quality that is present.
 */
data class PlaybackUrls(
    val media128: String?,
    val media320: String?,
    val mediaFlac: String?,
) {
    val best: String? get() = mediaFlac ?: media320 ?: media128
}
