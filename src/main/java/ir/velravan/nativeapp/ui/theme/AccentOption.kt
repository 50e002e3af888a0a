package ir.velravan.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * یک گزینهٔ رنگ اکسنت: نام نمایشی، رنگ روشن/درخشان (برای دکمه‌ها و
 * مرزها) و یک نسخهٔ تیره‌تر از همان رنگ.
 */
data class AccentOption(val name: String, val color: Color, val dark: Color)
