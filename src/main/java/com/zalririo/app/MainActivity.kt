/*
 * Hosts the app's single Compose screen and turns incoming intents into pending navigation
 * requests. On creation it sets the osmdroid user agent, asks for location and, on Android 13+,
 * notification permission, and reads the launching intent. It then provides theme and notification
 * preference holders as composition locals around ZalriRioApp. onNewIntent repeats the intent
 * handling, so a running activity also hands invite codes to PendingInviteStore and screen
 * requests to PendingNavigation.
 */
package com.zalririo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.zalririo.app.data.PendingInviteStore
import com.zalririo.app.push.NotificationPreferences
import com.zalririo.app.push.PendingNavigation
import com.zalririo.app.ui.ZalriRioApp
import com.zalririo.app.ui.theme.ZalriRioTheme
import com.zalririo.app.ui.theme.LocalThemePreferences
import com.zalririo.app.ui.theme.ThemePreferences
import com.zalririo.app.push.LocalNotificationPreferences
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {

    /**
     * The result callback is empty: this only prompts the user, and the grant outcome is not read
     * here.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* Android 13+ POST_NOTIFICATIONS */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid sends this user agent with its tile requests, so it is set before any map can
        // be composed.
        Configuration.getInstance().userAgentValue = packageName
        requestLocationIfNeeded()
        requestNotificationsIfNeeded()
        handleOpenChatIntent(intent)
        setContent {
            // remember keeps one holder per composition instead of building a new one on every
            // recomposition; applicationContext avoids holding onto the activity.
            val themePreferences = remember { ThemePreferences(applicationContext) }
            val notificationPreferences = remember { NotificationPreferences(applicationContext) }
            // Collecting the mode as state makes a theme change recompose ZalriRioTheme.
            val themeMode by themePreferences.mode.collectAsState()
            CompositionLocalProvider(
                LocalThemePreferences provides themePreferences,
                LocalNotificationPreferences provides notificationPreferences,
            ) {
                ZalriRioTheme(themeMode = themeMode) {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        ZalriRioApp()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see this intent, not the one the
        // activity was first launched with.
        setIntent(intent)
        handleOpenChatIntent(intent)
    }

    private fun handleOpenChatIntent(intent: Intent?) {
        if (intent == null) return
        val inviteCode = PendingInviteStore.extractCodeFromUri(intent.data)
        if (inviteCode != null) {
            // The stored code is only overwritten when the URI yields one; a null result leaves
            // any earlier pending code in place.
            PendingInviteStore(applicationContext).code = inviteCode
        }
        if (intent.getBooleanExtra(EXTRA_OPEN_FRIENDS, false)) {
            PendingNavigation.requestOpenFriends()
            // Removing each handled extra keeps a later pass over the same Intent object from
            // repeating the request.
            intent.removeExtra(EXTRA_OPEN_FRIENDS)
        }
        if (intent.getBooleanExtra(EXTRA_OPEN_LOCATION, false)) {
            PendingNavigation.requestOpenLocation()
            intent.removeExtra(EXTRA_OPEN_LOCATION)
        }
        val eventId = intent.getIntExtra(EXTRA_OPEN_EVENT_ID, -1)
        // The -1 default and the positive check mean a missing, zero or negative id is ignored.
        if (eventId > 0) {
            PendingNavigation.requestOpenEvent(eventId)
            intent.removeExtra(EXTRA_OPEN_EVENT_ID)
        }
        // The typed Int extra wins; otherwise a string "chat_id" is parsed, so "42" gives 42 and
        // "abc" or an absent key gives -1.
        val chatId = when {
            intent.hasExtra(EXTRA_CHAT_ID) -> intent.getIntExtra(EXTRA_CHAT_ID, -1)
            intent.getStringExtra("chat_id") != null -> intent.getStringExtra("chat_id")?.toIntOrNull() ?: -1
            else -> -1
        }
        if (chatId > 0) {
            PendingNavigation.requestOpenChat(chatId)
            intent.removeExtra(EXTRA_CHAT_ID)
            // Both keys are cleared whichever one supplied the id.
            intent.removeExtra("chat_id")
        }
    }

    private fun requestLocationIfNeeded() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both permissions are requested together if either one is missing.
        if (fine != PackageManager.PERMISSION_GRANTED || coarse != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    private fun requestNotificationsIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Intent extra keys that senders set on intents aimed at this activity.
     */
    companion object {
        const val EXTRA_CHAT_ID = "extra_chat_id"
        const val EXTRA_OPEN_EVENT_ID = "extra_open_event_id"
        const val EXTRA_OPEN_FRIENDS = "extra_open_friends"
        const val EXTRA_OPEN_LOCATION = "extra_open_location"
    }
}
