/*
 * Draws a 20dp bookmark toggle for a song. When the controller reports the song saved, the icon is
 * filled and tinted with the theme's secondary colour; otherwise it is an outline in translucent
 * white. Clicking runs ArtistDetailToggleSave, which is remembered per controller and song.
 */
package ir.velravan.nativeapp.ui.detail

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.data.Song
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.secondary

@Composable
internal fun ArtistDetailSaveIcon(
    controller: AppController,
    song: Song,
) {
        Icon(
            imageVector = if (controller.isSaved(song)) {
                Icons.Filled.Bookmark
            } else {
                Icons.Filled.BookmarkBorder
            },
            contentDescription = "ذخیره",
            tint = if (controller.isSaved(song)) {
                secondary
            } else {
                Color.White.copy(alpha = 0.42f)
            },
            modifier = Modifier
                .size(20.dp)
                .tvClickable(
                    onClick = remember(controller, song) {
                        ArtistDetailToggleSave(
                            controller,
                            song,
                        )
                    },
                ),
        )
}
