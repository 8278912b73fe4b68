/*
 * Defines the app's light Material 3 colour scheme and the QuaroVoTheme wrapper that applies it to
 * composable content.
 */
package com.quarovo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Light, friendly palette.
val BrandOrange = Color(0xFFEF6C00)
val AccentAmber = Color(0xFFF9A825)

/**
 * Only these slots are set; lightColorScheme supplies defaults for the rest.
 */
private val Scheme = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    secondary = AccentAmber,
    background = Color(0xFFFFF8F1),
    surface = Color(0xFFFFFFFF),
)

@Composable
fun QuaroVoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
