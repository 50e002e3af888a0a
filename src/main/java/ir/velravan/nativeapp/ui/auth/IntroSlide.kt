package ir.velravan.nativeapp.ui.auth

import androidx.compose.ui.graphics.Color

/**
 * Holder for one slide's texts and its glow colour.
 */
internal data class IntroSlide(
    val badge: String,
    val title: String,
    val subtitle: String,
    val glow: Color,
)
