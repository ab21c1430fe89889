package com.zalririo.app.ui.theme

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class AppThemeMode { System, Light, Dark }

class ThemePreferences(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _mode = MutableStateFlow(
        AppThemeMode.entries.firstOrNull { it.name == prefs.getString(KEY_MODE, null) } ?: AppThemeMode.System,
    )
    val mode: StateFlow<AppThemeMode> = _mode.asStateFlow()

    fun setMode(mode: AppThemeMode) {
        prefs.edit().putString(KEY_MODE, mode.name).apply()
        _mode.value = mode
    }

    companion object {
        private const val PREFS = "zalririo_theme"
        private const val KEY_MODE = "theme_mode"
    }
}

val LocalThemePreferences: ProvidableCompositionLocal<ThemePreferences> =
    staticCompositionLocalOf<ThemePreferences> {
        error("ThemePreferences не предоставлен")
    }
