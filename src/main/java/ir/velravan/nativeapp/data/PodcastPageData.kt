/*
 * Groups the show, episode and category lists that appear together on one podcast page.
 */
package ir.velravan.nativeapp.data

/**
 * Every list defaults to empty, so a section left out is never null.
 */
data class PodcastPageData(
    val followedShows: List<PodcastShow> = emptyList(),
    val followedEpisodes: List<Song> = emptyList(),
    val recommendedShows: List<PodcastShow> = emptyList(),
    val recommendedEpisodes: List<Song> = emptyList(),
    val popularEpisodes: List<Song> = emptyList(),
    val newestEpisodes: List<Song> = emptyList(),
    val categories: List<PodcastCategory> = emptyList(),
)
