package ir.velravan.nativeapp.ui.playlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import ir.velravan.nativeapp.ui.theme.textMain

object ComposableSingletonsPlaylistDetailScreenKt {
	@JvmField
	val lambda_884819549: @Composable RowScope.() -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = Color(0xFFEF4444),
			fontWeight = FontWeight.Bold
		)
	}

	@JvmField
	val lambda_314547743: @Composable RowScope.() -> Unit = {
		Text(
			"انصراف",
			color = textMain.copy(alpha = 0.6f)
		)
	}

	@JvmField
	val lambda_1286253052: @Composable () -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = textMain,
			fontWeight = FontWeight.Bold
		)
	}

	@JvmField
	val lambda_1502494605: @Composable RowScope.() -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = Color(0xFFEF4444),
			fontWeight = FontWeight.Bold
		)
	}

	@JvmField
	val lambda_285375217: @Composable RowScope.() -> Unit = {
		Text(
			"انصراف",
			color = textMain.copy(alpha = 0.6f)
		)
	}

	@JvmField
	val lambda_1973780308: @Composable () -> Unit = {
		Text(
			"حذف پلی‌لیست",
			color = textMain,
			fontWeight = FontWeight.Bold
		)
	}
}
