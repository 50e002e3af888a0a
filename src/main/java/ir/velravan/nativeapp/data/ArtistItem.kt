/*
 * Compact artist record: id, name, nullable cover URL and optional play total.
 */
package ir.velravan.nativeapp.data

data class ArtistItem(
    val id: String,
    val name: String,
    val coverUrl: String?,
    val totalPlays: Int? = null,
)
