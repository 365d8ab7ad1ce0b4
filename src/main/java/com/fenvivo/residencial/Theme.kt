/*
 * Supplies the app's Material 3 theme: a light color scheme that uses one green constant for
 * primary and tertiary and the other for secondary, applied to all wrapped content.
 */
package com.fenvivo.residencial

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val FenvivoGreen = Color(0xFF81B74B)
private val FenvivoGreenDark = Color(0xFF5A8034)

private val Light = lightColorScheme(
    primary = FenvivoGreen,
    secondary = FenvivoGreenDark,
    tertiary = FenvivoGreen
)

@Composable
fun FenvivoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Light, content = content)
}
