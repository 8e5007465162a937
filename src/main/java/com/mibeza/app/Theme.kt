package com.mibeza.app

import androidx.compose.ui.graphics.Color

val RnBackground = Color(0xFF050E22)
val RnCard = Color(0xFF0A1A38)
val RnInputBg = Color(0xFF12264C)
val RnBorder = Color(0xFF1C3054)
val RnText = Color(0xFFEAF2FF)
val RnTextSecondary = Color(0xFF8FA3C8)
/**
 * This uses the same color value as RnSuccess, so accents and success states look identical.
 */
val RnPrimaryBlue = Color(0xFF2BD98B)
val RnSuccess = Color(0xFF2BD98B)
val RnError = Color(0xFFF5495B)
val MexGold = Color(0xFFE8B84B)
val MexRed = Color(0xFFF5495B)

/**
 * These aliases point at the Rn colors, so editing an Rn value changes both names.
 */
val DarkBackground = RnBackground
val DarkSurface = RnCard
val DarkSurfaceHigh = RnInputBg
val AccentBlue = RnPrimaryBlue
val TextMuted = RnTextSecondary
