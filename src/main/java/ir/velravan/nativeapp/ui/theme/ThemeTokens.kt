package ir.velravan.nativeapp.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// The lower-case names the screens use. They are getters over the tokens in Theme.kt, so a read of
// secondary/secondaryDark still reads the accent state and recomposes on an accent change. (In
// Theme.kt itself they would clash on the JVM: yekan and Yekan both compile to getYekan().)

internal val primary: Color get() = Primary
internal val primary900: Color get() = Primary900
internal val secondary: Color get() = Secondary
internal val secondaryDark: Color get() = SecondaryDark
internal val textMain: Color get() = TextMain
internal val neutral500: Color get() = Neutral500
internal val neutral700: Color get() = Neutral700
internal val yekan: FontFamily get() = Yekan
