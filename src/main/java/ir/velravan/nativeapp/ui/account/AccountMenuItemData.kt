package ir.velravan.nativeapp.ui.account

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * danger defaults to false, so most items omit it.
 */
internal data class AccountMenuItemData(
    val title: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
