/*
 * Immutable value for one track or podcast episode; only the first four fields lack defaults, and
 * two getters derive display text and kind.
 */
package ir.velravan.nativeapp.data

data class Song(
    val id: String,
    val title: String,
    val coverUrl: String?,
    val artistNames: List<String>,
    val artistIds: List<String> = emptyList(),
    val duration: Int = 0,
    val playCount: Int? = null,
    val recentPlayCount: Int? = null,
    val ownPlayCount: Int? = null,
    val createdAt: String? = null,
    val isLiked: Boolean = false,
    val isDisliked: Boolean = false,
    val isSaved: Boolean = false,
    val versionType: String? = null,
    val podcastId: String? = null,
    val podcastName: String? = null,
    val releaseDateLabel: String? = null,
    val category: String? = null,
    val audioUrl: String? = null,
    val lyrics: String? = null,
    val syncedLyrics: List<LyricLine> = emptyList(),
    val likesCount: Int? = null,
    val dislikesCount: Int? = null,
    val albumName: String? = null,
) {
    /**
     * Only the first artist is shown; if it is missing or blank, podcastName is tried, then a
     * fixed label, so the result is never blank.
     */
    val subtitle: String
        get() = artistNames.firstOrNull().orEmpty().ifBlank { podcastName.orEmpty() }.ifBlank { "هنرمند" }

    /**
     * Blank ids, such as an empty string, count as not an episode.
     */
    val isEpisode: Boolean get() = !podcastId.isNullOrBlank()
}
