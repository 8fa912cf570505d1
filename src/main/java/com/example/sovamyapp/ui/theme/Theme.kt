/*
 * Wraps content in MaterialTheme with a light scheme whose only override is the primary colour,
 * which MainContent reads through MaterialTheme.colorScheme.primary.
 */
package com.example.sovamyapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's primary colour, purple_500 in its resources
private val AppColors = lightColorScheme(primary = Color(0xFF6200EE))

@Composable
fun SovamyappTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColors, content = content)
}
