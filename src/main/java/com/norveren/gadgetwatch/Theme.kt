/*
 * Wraps content in a MaterialTheme built from an ink, yellow and paper palette. The dark flag
 * picks a dark or a light color scheme. Shapes use small corner radii, and typography starts from
 * the Material defaults with only a few styles changed.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Ink and Yellow swap roles between the schemes: dark uses Yellow as primary on Ink, and light
 * uses Ink as primary on Yellow. Paper is the light background and the dark text color.
 */
private val Ink = Color(0xFF191A17)
private val Yellow = Color(0xFFFFD43B)
private val Paper = Color(0xFFFFF8E7)

/**
 * dark is read from the system setting at composition unless the caller passes it, so by default
 * the theme follows the device.
 */
@Composable
fun GadgetTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Starts from default Material typography; styles not overridden below keep their defaults.
    val base = Typography()
    // Corner radii run from 2 dp for extraSmall to 12 dp for extraLarge. Headline and title styles
    // get heavier weights, and labelSmall switches to a monospace family.
    MaterialTheme(
        colorScheme = if (dark) {
            // Color roles not named here keep the defaults of darkColorScheme.
            darkColorScheme(
                primary = Yellow, onPrimary = Ink, primaryContainer = Color(0xFF514310), onPrimaryContainer = Paper,
                secondary = Color(0xFFFFB4A7), onSecondary = Color(0xFF5F1712),
                secondaryContainer = Color(0xFF48251F), onSecondaryContainer = Paper,
                tertiary = Yellow, background = Color(0xFF141512), onBackground = Paper,
                surface = Color(0xFF1E201B), onSurface = Paper,
                surfaceVariant = Color(0xFF33352D), onSurfaceVariant = Color(0xFFDDD7C5),
                outline = Color(0xFFA39E8D), outlineVariant = Color(0xFF5A5B50),
                surfaceContainer = Color(0xFF25271F), surfaceContainerHigh = Color(0xFF303228),
                surfaceContainerHighest = Color(0xFF393B31), surfaceContainerLow = Color(0xFF1E201B)
            )
        } else {
            // In the light scheme surface equals background and surfaceContainer equals
            // surfaceVariant, so those pairs render in the same color.
            lightColorScheme(
                primary = Ink, onPrimary = Yellow, primaryContainer = Color(0xFFFFE17A),
                onPrimaryContainer = Ink, secondary = Color(0xFF8B2821), onSecondary = Color.White,
                secondaryContainer = Color(0xFFFFDAD3), onSecondaryContainer = Color(0xFF50140F),
                tertiary = Color(0xFF655000), background = Paper, onBackground = Ink,
                surface = Paper, onSurface = Ink,
                surfaceVariant = Color(0xFFF0E6CF), onSurfaceVariant = Color(0xFF4F4B40),
                outline = Color(0xFF77705E), outlineVariant = Color(0xFFBFB49A),
                surfaceContainer = Color(0xFFF0E6CF), surfaceContainerHigh = Color(0xFFEADFCA),
                surfaceContainerHighest = Color(0xFFE4D7BC), surfaceContainerLow = Color(0xFFFFF3D7)
            )
        },
        shapes = Shapes(
            extraSmall = RoundedCornerShape(2.dp), small = RoundedCornerShape(4.dp),
            medium = RoundedCornerShape(6.dp), large = RoundedCornerShape(8.dp),
            extraLarge = RoundedCornerShape(12.dp)
        ),
        typography = base.copy(
            headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Black),
            titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Black),
            titleMedium = base.titleMedium.copy(fontWeight = FontWeight.Bold),
            labelSmall = base.labelSmall.copy(fontFamily = FontFamily.Monospace)
        ),
        content = content
    )
}
