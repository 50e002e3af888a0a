/*
 * Holds the text slots for the two delete-playlist dialogs as fixed composable lambdas.
 * PlaylistDetailScreen passes the detail set and MyPlaylistsScreen passes the myPlaylists set, and
 * both sets draw the same texts.
 */
package ir.velravan.nativeapp.ui.playlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import ir.velravan.nativeapp.ui.theme.textMain

object DeletePlaylistDialogTexts {
	/**
	 * Button texts take a RowScope receiver to match TextButton's content slot, while the titles
	 * are plain composables for AlertDialog's title slot.
	 */
	@JvmField
	val detailConfirmText: @Composable RowScope.() -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = Color(0xFFEF4444),
			fontWeight = FontWeight.Bold
		)
	}

	@JvmField
	val detailDismissText: @Composable RowScope.() -> Unit = {
		Text(
			"انصراف",
			color = textMain.copy(alpha = 0.6f)
		)
	}

	@JvmField
	val detailTitle: @Composable () -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = textMain,
			fontWeight = FontWeight.Bold
		)
	}

	@JvmField
	val myPlaylistsConfirmText: @Composable RowScope.() -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = Color(0xFFEF4444),
			fontWeight = FontWeight.Bold
		)
	}

	@JvmField
	val myPlaylistsDismissText: @Composable RowScope.() -> Unit = {
		Text(
			"انصراف",
			color = textMain.copy(alpha = 0.6f)
		)
	}

	@JvmField
	val myPlaylistsTitle: @Composable () -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = textMain,
			fontWeight = FontWeight.Bold
		)
	}
}
