/*
 * Builds the settings screen as one vertically scrolling column of four elevated cards: theme,
 * notifications, feedback and about. Every state holder, launcher and helper comes from the caller
 * and is handed unchanged to the card content class that uses it, so this class keeps no state of
 * its own. Each card's content object is created during composition and drawn at once.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.zalririo.app.push.NotificationPreferences
import com.zalririo.app.push.NotificationSettingsState
import com.zalririo.app.ui.theme.AppThemeMode
import com.zalririo.app.ui.theme.ThemePreferences

/**
 * Вкладка «Настройки»: оформление, уведомления, отзыв и «О нас».
 */
class SettingsTabContent(
    private val themePreferences: ThemePreferences,
    private val themeMode: State<AppThemeMode>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val notificationPreferences: NotificationPreferences,
    private val systemNotificationsEnabled: MutableState<Boolean>,
    private val notificationPermissionGranted: MutableState<Boolean>,
    private val notificationState: State<NotificationSettingsState>,
    private val viewModel: MainViewModel,
    private val feedbackText: MutableState<String>,
    private val loading: State<Boolean>,
    private val feedbackContact: MutableState<String>,
    private val uriHandler: UriHandler,
    private val showNotes: MutableState<Boolean>,
) {
    /**
     * The padding argument carries the outer scaffold insets and is applied before any of this
     * screen's own spacing.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Modifier order matters: the outer padding comes before verticalScroll, so insets stay
        // fixed while the content scrolls, and the 16dp by 12dp padding after it scrolls with the
        // cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The trailing () calls ThemeCard's invoke operator on the freshly built instance.
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            ) { ThemeCard(themePreferences, themeMode)() }

            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            ) {
                // The card receives the same MutableState objects the caller holds, so any value
                // it writes is seen outside this screen too.
                NotificationSettingsCardContent(
                    permissionLauncher,
                    context,
                    notificationPreferences,
                    systemNotificationsEnabled,
                    notificationPermissionGranted,
                    notificationState
                )
            }

            // Unlike the other cards, the feedback content is drawn through its Content member,
            // which is called with the object as receiver.
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            ) { with(FeedbackCardContent(viewModel, feedbackText, loading, feedbackContact)) { Content() } }

            // The note card gets showNotes, so a tap there can change state owned by the caller.
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            ) { SettingsTabNoteCard(uriHandler, showNotes)() }

            // Below the last card there are 16dp from spacedBy, 8dp from this spacer and 12dp of
            // bottom padding, 36dp of scrollable space in all.
            Spacer(Modifier.height(8.dp))
        }
    }
}
