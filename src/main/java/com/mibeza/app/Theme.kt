package com.mibeza.app

import androidx.compose.ui.graphics.Color

val rnBackground = Color(0xFF050E22)
val rnCard = Color(0xFF0A1A38)
val rnInputBg = Color(0xFF12264C)
val rnBorder = Color(0xFF1C3054)
val rnText = Color(0xFFEAF2FF)
val rnTextSecondary = Color(0xFF8FA3C8)
/**
 * This uses the same color value as rnSuccess, so accents and success states look identical.
 */
val rnPrimaryBlue = Color(0xFF2BD98B)
val rnSuccess = Color(0xFF2BD98B)
val rnError = Color(0xFFF5495B)
val mexGold = Color(0xFFE8B84B)
val mexRed = Color(0xFFF5495B)

/**
 * These aliases point at the Rn colors, so editing an Rn value changes both names.
 */
val DarkBackground = rnBackground
val DarkSurface = rnCard
val DarkSurfaceHigh = rnInputBg
val accentBlue = rnPrimaryBlue
val textMuted = rnTextSecondary
