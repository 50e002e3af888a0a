/*
 * Describes one podcast show; only id and title are required, and every other field defaults to
 * null.
 */
package ir.velravan.nativeapp.data

data class PodcastShow(
    val id: String,
    val title: String,
    val description: String? = null,
    val coverUrl: String? = null,
    val category: String? = null,
    val artistName: String? = null,
    val episodeCount: Int? = null,
)
