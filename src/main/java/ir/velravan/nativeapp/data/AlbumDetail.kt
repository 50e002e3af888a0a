/*
 * Immutable album record whose description is optional and whose artist and song lists default to
 * empty.
 */
package ir.velravan.nativeapp.data

data class AlbumDetail(
    val id: String,
    val title: String,
    val coverUrl: String?,
    val description: String? = null,
    val artistNames: List<String> = emptyList(),
    val songs: List<Song> = emptyList(),
)
