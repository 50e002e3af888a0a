/*
 * Pairs a vibe's id and label with its icon and playlist.
 */
package ir.velravan.nativeapp.ui.auth

import androidx.compose.ui.graphics.vector.ImageVector

private data class Vibe(val id: String, val label: String, val icon: ImageVector, val playlist: String)
