/*
 * Composition local for NotificationPreferences. Reading it with no provider above it throws
 * through `error`.
 */
package com.zalririo.app.push

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalNotificationPreferences: ProvidableCompositionLocal<NotificationPreferences> =
    staticCompositionLocalOf<NotificationPreferences> {
        error("NotificationPreferences не предоставлен")
    }
