package ir.velravan.nativeapp.ui.home

import androidx.compose.ui.graphics.vector.ImageVector
import ir.velravan.nativeapp.MainTab

/** Navigation entry: the tab it opens, its label and its icon. */
private data class NavItem(
    val tab: MainTab,
    val label: String,
    val icon: ImageVector,
)
