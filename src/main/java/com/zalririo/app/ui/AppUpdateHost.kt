/*
 * Wraps the app's content and, once it first enters composition, asks AppUpdateChecker for a
 * remote version, showing an update dialog over the content when one comes back. Three remembered
 * states drive the dialog: the fetched update, whether a download is running, and whether the user
 * closed it. The confirm button runs download-and-install in the composable's coroutine scope and
 * sets the downloading flag around that call. While the flag is set, both buttons are disabled and
 * outside dismissal is ignored. Critical updates get stronger wording and error colors and ignore
 * outside taps, but their dismiss button still closes the dialog.
 */
package com.zalririo.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalririo.app.util.ApkInstaller
import com.zalririo.app.util.AppUpdateChecker
import com.zalririo.app.util.RemoteAppVersion
import kotlinx.coroutines.launch

@Composable
fun AppUpdateHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the check returns, and a null result keeps the dialog from ever appearing.
    var update by remember { mutableStateOf<RemoteAppVersion?>(null) }
    var downloading by remember { mutableStateOf(false) }
    // Nothing in this composable sets this back to false, so once closed the dialog stays hidden
    // while this instance remains composed.
    var dismissed by remember { mutableStateOf(false) }

    // The constant Unit key runs the check once when this composable enters composition.
    // Recompositions do not repeat it, and the effect is cancelled if the composable leaves
    // composition.
    LaunchedEffect(Unit) {
        update = AppUpdateChecker.check()
    }

    // The content is composed whatever the update state, so the app is usable before and after the
    // check.
    content()

    update?.let { remote ->
        if (!dismissed) {
            // Computed on each recomposition and reused by the title, buttons, body and
            // outside-dismiss guard, so they always agree.
            val critical = remote.isCritical()
            AlertDialog(
                onDismissRequest = {
                    // Critical updates and running downloads keep the dialog open
                    if (!downloading && !critical) dismissed = true
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Set before the suspending call so the buttons disable and the
                                // progress row shows while the download runs.
                                downloading = true
                                // Any exception thrown by the download or install ends up in
                                // onFailure and is shown as a toast. A null exception message
                                // falls back to a fixed text.
                                runCatching {
                                    // A false return leads to a toast asking to allow installs
                                    // from this source, and the dialog stays open so the user can
                                    // press the button again. A true return closes the dialog.
                                    if (!ApkInstaller.downloadAndInstall(context, remote.apkUrl)) {
                                        Toast.makeText(
                                            context,
                                            "Разрешите установку из этого источника",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else {
                                        dismissed = true
                                    }
                                }.onFailure { e ->
                                    Toast.makeText(
                                        context,
                                        e.message ?: "Не удалось скачать обновление",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                // Reached after success, a false return and a caught failure
                                // alike, so the buttons are always re-enabled.
                                downloading = false
                            }
                        },
                        enabled = !downloading
                    ) {
                        // Only the label changes for critical updates; both cases run the same
                        // click handler.
                        Text(if (critical) "Обновить сейчас" else "Скачать")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { dismissed = true },
                        enabled = !downloading
                    ) {
                        // This button closes the dialog even for critical updates, unlike a tap
                        // outside.
                        Text(if (critical) "Напомнить позже" else "Позже")
                    }
                },
                title = {
                    Text(
                        text = if (critical) "Критическое обновление" else "Доступно обновление",
                        color = if (critical) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (critical) FontWeight.Bold else FontWeight.Normal
                    )
                },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = "Установлена версия 0.8.0. Доступна ${remote.versionName}.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        if (critical) {
                            Text(
                                text = "Это важное обновление: исправления стабильности или " +
                                    "безопасности. Рекомендуем установить его сейчас.",
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        } else {
                            Text(
                                text = "Рекомендуем обновить приложение, чтобы получить новые " +
                                    "возможности и исправления.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Driven by the same flag that disables the buttons, so the spinner and
                        // the locked buttons appear and clear together.
                        if (downloading) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                CircularProgressIndicator()
                                Text("Скачивание…", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            )
        }
    }
}
