/*
 * Drives the settings screen through UiSteps-style helpers and checks the result in stored
 * preferences or in the backend's state, not only on screen. The first two tests launch, register
 * and open settings, because settings are reached only through the signed-in "Ещё" menu. The first
 * test covers the theme and the notification category switches. The second covers sending feedback
 * and opening the full release-notes list. The update test works the other way round: it seeds the
 * backend's published version and APK before launch, then polls until an installer intent has been
 * started.
 */
package com.zalririo.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalririo.app.push.NotificationPreferences
import com.zalririo.app.ui.theme.AppThemeMode
import com.zalririo.app.ui.theme.ThemePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Settings sit behind the "Ещё" menu, so the two taps must come in this order.
     */
    private fun openSettings() {
        ui.click("Ещё")
        ui.click("Настройки")
    }

    @Test
    fun themeSwitchesToDarkAtOnceAndACategorySwitchedOffStaysOff() {
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        openSettings()
        ui.click("Тёмная")
        compose.onNodeWithText("Тёмная").assertIsSelected()
        // A new ThemePreferences is built here, so this checks what was written to storage, not
        // just the selected chip.
        assertEquals(AppThemeMode.Dark, ThemePreferences(app).mode.value)

        // The master switch, then one a category in NotificationCategory's order: SOS is the third.
        compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()
        // Lets the toggle's preference write settle before shouldShow reads it directly.
        compose.waitForIdle()
        assertFalse(NotificationPreferences.shouldShow(app, "sos"))
        ui.relaunch()
        openSettings()
        // Waiting for the notifications section makes sure the rebuilt settings screen has
        // rendered before the stored value is checked again.
        ui.waitFor("Уведомления")
        assertFalse(NotificationPreferences.shouldShow(app, "sos"))
    }

    @Test
    fun feedbackIsSentAndAllReleaseNotesShow() {
        ui.launch()
        ui.register("alice", "secret1", "Alice")
        openSettings()
        ui.type("Ваш вопрос или предложение", "Добавьте тёмную карту")
        // The send button can sit below the visible part of the form, so it is scrolled into view
        // before the tap.
        compose.onNodeWithText("Отправить").performScrollTo()
        ui.click("Отправить")
        ui.waitFor("Спасибо")
        // Reads the backend's recorded feedback under its lock; single() also fails if the message
        // was stored twice.
        assertEquals("Добавьте тёмную карту", rule.backend.locked { feedback.single().second.text })
        compose.onNodeWithText("Все изменения").performScrollTo()
        ui.click("Все изменения")
        ui.waitFor("Версия 0.8.0")
    }

    @Test
    fun aNewerVersionOnTheBackendOffersTheUpdateAndHandsItToTheInstaller() {
        // Seeded before launch, so the version check that leads to the update dialog finds a newer
        // version code and a download URL on this backend.
        rule.backend.locked {
            uploads["/uploads/app/zalririo-61.apk"] = stubs.backend.StubStore.Upload(byteArrayOf(80, 75, 3, 4), "application/vnd.android.package-archive")
            publishedVersion = mapOf(
                "version_code" to 61, "version_name" to "0.8.1",
                "apk_url" to rule.backend.baseUrl + "/uploads/app/zalririo-61.apk",
                "changelog" to listOf("Исправлен краш при открытии карты"),
            )
        }
        // Robolectric's package manager then reports that the app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val scenario = ui.launch()
        ui.waitFor("Критическое обновление")
        ui.click("Обновить сейчас")
        // The download resumes on the main thread, so it is let run between checks.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            var started: Intent? = null
            // peekNextStartedActivity looks without consuming, so every poll sees the same intent;
            // the loop ends once an intent with the APK MIME type has been started.
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivity() }
            started?.type == "application/vnd.android.package-archive"
        }
    }
}
