/*
 * Draws the notifications section of a settings card: a heading, a warning block with fix-up
 * buttons when notifications are blocked at the system level, a master switch, and one switch per
 * notification category. Switch positions come from notificationState. Toggles call
 * NotificationPreferences setters, and the new value shows up only once notificationState changes.
 * This code only reads the two permission flags and never assigns them.
 */
package com.zalririo.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.push.NotificationCategory
import com.zalririo.app.push.NotificationPreferences
import com.zalririo.app.push.NotificationSettingsState

/**
 * Meant to be called inside a ColumnScope. The caller owns the permission launcher and its Boolean
 * result, and this code only launches it.
 */
@Composable
internal fun ColumnScope.NotificationSettingsCardContent(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    notificationPreferences: NotificationPreferences,
    systemNotificationsEnabled: MutableState<Boolean>,
    notificationPermissionGranted: MutableState<Boolean>,
    notificationState: State<NotificationSettingsState>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Уведомления", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Выберите, о чём ZalriRio может вас оповещать.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The warning block appears when either flag is false. If the permission is granted but
        // system notifications are off, the second message is shown. If the permission is missing,
        // the permission message wins whatever the system flag says.
        val needsSystemAction =
            !systemNotificationsEnabled.value ||
                !notificationPermissionGranted.value
        if (needsSystemAction) {
            Spacer(Modifier.height(12.dp))
            Text(
                text =
                    if (!notificationPermissionGranted.value) {
                        "Разрешение на уведомления не выдано — push не будут показаны."
                    } else {
                        "Уведомления отключены в настройках системы."
                    },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(8.dp))
            // POST_NOTIFICATIONS can only be requested at runtime on API 33 (Tiramisu) and above,
            // so older devices get only the system settings button.
            if (!notificationPermissionGranted.value &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) {
                FilledTonalButton(
                    onClick = {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("Разрешить уведомления")
                }
                Spacer(Modifier.height(8.dp))
            }
            // Opens the system notification settings screen for this app, which is picked through
            // EXTRA_APP_PACKAGE and the context's package name.
            OutlinedButton(
                onClick = {
                    val intent =
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        }
                    context.startActivity(intent)
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("Открыть настройки системы")
            }
        }

        Spacer(Modifier.height(12.dp))
        NotificationPreferenceRow(
            title = "Все уведомления",
            description = "Общий выключатель push-уведомлений ZalriRio",
            checked = notificationState.value.masterEnabled,
            onCheckedChange = remember(notificationPreferences) {
                notificationPreferences::setMasterEnabled
            },
        )
        // Turning the master switch off only disables the category rows. Their checked values
        // still show the stored per-category flags, so those settings survive a master off/on
        // cycle.
        val masterOn = notificationState.value.masterEnabled
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // Rows follow the declaration order of NotificationCategory.entries. The when below has
        // one branch per category and is used as an expression, so a new category will not compile
        // until a state field is mapped here.
        NotificationCategory.entries.forEachIndexed { index, category ->
            val checked =
                when (category) {
                    NotificationCategory.Chat -> notificationState.value.chatEnabled
                    NotificationCategory.FriendRequest -> notificationState.value.friendRequestEnabled
                    NotificationCategory.Sos -> notificationState.value.sosEnabled
                    NotificationCategory.Geofence -> notificationState.value.geofenceEnabled
                    NotificationCategory.Event -> notificationState.value.eventEnabled
                }
            NotificationPreferenceRow(
                title = category.label,
                description = category.description,
                checked = checked,
                onCheckedChange =
                    remember(notificationPreferences, category) {
                        { enabled: Boolean ->
                            notificationPreferences.setCategoryEnabled(category, enabled)
                        }
                    },
                enabled = masterOn,
            )
            // The spacer goes only between rows, so the last category row has no trailing gap.
            if (index < NotificationCategory.entries.lastIndex) {
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}
