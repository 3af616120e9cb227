/*
 * Defines a dark color palette as top-level Color constants, maps part of it into a Material 3
 * dark ColorScheme, and wraps content in a theme that applies that scheme.
 */
package ru.dalmera.wgate.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Raw palette (dark theme).
val WPBg          = Color(0xFF08080A)
val WPSurface     = Color(0xFF111114)
val WPSurface2    = Color(0xFF18181C)
val WPSurface3    = Color(0xFF222228)
val WPBorder      = Color(0xFF26262D)
val WPBorderStrong = Color(0xFF353540)

val WPAccent      = Color(0xFFFF2D3A)
val WPAccentHover = Color(0xFFFF4856)
/**
 * The alpha byte 0x1F (31 of 255, about 12%) over the accent's RGB gives a translucent tint of the
 * accent.
 */
val WPAccentSoft  = Color(0x1FFF2D3A)

val WPText        = Color(0xFFFFFFFF)
val WPTextMuted   = Color(0xFFA5A5AD)
val WPTextDim     = Color(0xFF6A6A72)

val WPSuccess     = Color(0xFF22C55E)
val WPSuccessSoft = Color(0x2422C55E)
/**
 * Same value as WPAccent, so error and primary render identically.
 */
val WPDanger      = Color(0xFFFF2D3A)
val WPWarning     = Color(0xFFF59E0B)

/**
 * Roles not set here keep darkColorScheme defaults, so WPSurface3, WPBorderStrong, WPSuccess and
 * WPWarning reach the UI only by direct reference.
 */
private val WPDarkColors: ColorScheme = darkColorScheme(
    primary = WPAccent,
    onPrimary = WPText,
    secondary = WPAccentHover,
    onSecondary = WPText,
    background = WPBg,
    onBackground = WPText,
    surface = WPSurface,
    onSurface = WPText,
    surfaceVariant = WPSurface2,
    onSurfaceVariant = WPTextMuted,
    error = WPDanger,
    onError = WPText,
    outline = WPBorder,
)

/**
 * Applies the dark scheme whatever the system setting.
 */
@Composable
fun WGateTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = WPDarkColors,
        content = content,
    )
}
