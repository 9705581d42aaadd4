package com.ralvarix.aura.ui.theme

import androidx.compose.ui.graphics.Color

// AMOLED palette of the native screens: black surfaces, the crimson accent and gold values.
val AmoledBlack = Color(0xFF000000)
val SurfacePill = Color(0xFF1A1A1A)
val BorderSubtle = Color(0xFF2E2E2E)
val AccentCrimson = Color(0xFFE63946)
val GoldRalvarix = Color(0xFFD4AF37)
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFB3B3B3)
val TextMuted = Color(0xFF757575)
