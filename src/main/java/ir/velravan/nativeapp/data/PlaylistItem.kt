package ir.velravan.nativeapp.data

/**
 * A single playlist card.
 */
data class PlaylistItem(
    val id: String,
    val title: String,
    val coverUrl: String?,
    val playCount: Int? = null,
    val hasChild: Boolean = false,
    val followersCount: Int? = null,
    val isFollowing: Boolean = false,
    val description: String? = null,
)
