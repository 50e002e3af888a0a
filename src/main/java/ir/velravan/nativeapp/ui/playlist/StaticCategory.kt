/*
 * Groups a category's title, tag id and vector icon; isAlbum is false unless passed.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.ui.graphics.vector.ImageVector

data class StaticCategory(
	val title: String,
	val tagId: String,
	val icon: ImageVector,
	val isAlbum: Boolean = false
)
