package com.zalririo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.zalririo.app.R

private val Display = FontFamily(Font(R.font.fraunces_semibold, FontWeight.SemiBold))
private val Body = FontFamily(
    Font(R.font.sourcesans3_regular, FontWeight.Normal),
    Font(R.font.sourcesans3_semibold, FontWeight.SemiBold),
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF1E88E5),
    onPrimary = Color.White,
    secondary = Color(0xFF00897B),
    background = Color(0xFFF8FAFD),
    surface = Color.White,
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D2A45),
    secondary = Color(0xFF80CBC4),
    background = Color(0xFF111418),
    surface = Color(0xFF1A1D22),
)

private val AppTypography = Typography().run {
    copy(
        headlineSmall = headlineSmall.copy(fontFamily = Display),
        titleLarge = titleLarge.copy(fontFamily = Display),
        titleMedium = titleMedium.copy(fontFamily = Body),
        bodyLarge = bodyLarge.copy(fontFamily = Body),
        bodyMedium = bodyMedium.copy(fontFamily = Body),
        bodySmall = bodySmall.copy(fontFamily = Body),
        labelLarge = labelLarge.copy(fontFamily = Body),
    )
}

@Composable
fun ZalriRioTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        AppThemeMode.System -> isSystemInDarkTheme()
        AppThemeMode.Light -> false
        AppThemeMode.Dark -> true
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
