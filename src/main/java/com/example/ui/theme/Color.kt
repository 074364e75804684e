/*
 * Holds fixed ARGB color constants: light and dark brand pairs, plus four status and muted-text
 * colors.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val EmeraldPrimaryLight = Color(0xFF059669)
val EmeraldSecondaryLight = Color(0xFF0F766E)
val BackgroundLight = Color(0xFFF8FAFE)
val CardSurfaceLight = Color(0xFFFFFFFF)

/**
 * Each light constant above has a dark counterpart here with the same role name.
 */
val EmeraldPrimaryDark = Color(0xFF34D399)
val EmeraldSecondaryDark = Color(0xFF2DD4BF)
val BackgroundDark = Color(0xFF0F172A)
val CardSurfaceDark = Color(0xFF1E293B)

val StatGoodGreen = Color(0xFF10B981)
val StatBadCrimson = Color(0xFFEF4444)
val StatUnknownAmber = Color(0xFFF59E0B)
val TextMuted = Color(0xFF64748B)
