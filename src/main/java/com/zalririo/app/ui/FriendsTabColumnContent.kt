/*
 * Renders the friends tab's controls for adding friends and sharing invites. The caller owns every
 * text and flag value as hoisted state, and this composable reads and writes that state directly.
 * The two add buttons send the typed login or Telegram handle to the view model and then clear the
 * field. The other two buttons share an invite through the given context or set the QR flag. While
 * loading is true, all four buttons are disabled.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As an extension on ColumnScope, this can only be placed inside a parent Column's content.
 */
@Composable
internal fun ColumnScope.FriendsTabColumnContent(
    viewModel: MainViewModel,
    context: Context,
    friendUsername: MutableState<String>,
    loading: State<Boolean>,
    friendTelegram: MutableState<String>,
    showInviteQr: MutableState<Boolean>
): Unit {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Добавить друга", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight of 1f makes the field take whatever width the row has left after the
            // button and the 8 dp gap.
            OutlinedTextField(
                value = friendUsername.value,
                onValueChange = { friendUsername.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Логин") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The value is sent before the field is cleared; reversing the order would send an
            // empty string. The enabled check blocks input that is only whitespace, such as "   ",
            // but " bob " is sent untrimmed.
            FilledTonalButton(
                onClick = {
                    viewModel.addFriend(friendUsername.value)
                    friendUsername.value = ""
                },
                enabled = !loading.value && friendUsername.value.isNotBlank(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Добавить")
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // trimStart strips every leading '@', so "@@name" becomes "name", while an inner '@'
            // such as in "a@b" is kept.
            OutlinedTextField(
                value = friendTelegram.value,
                // Telegram handles are stored without the leading '@'
                onValueChange = { friendTelegram.value = it.trimStart('@') },
                modifier = Modifier.weight(1f),
                label = { Text("Telegram") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The handle reaches the view model already without a leading '@', and the field is
            // cleared after the call, as with the login.
            FilledTonalButton(
                onClick = {
                    viewModel.addFriendByTelegram(friendTelegram.value)
                    friendTelegram.value = ""
                },
                enabled = !loading.value && friendTelegram.value.isNotBlank(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("В Телеге")
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = { viewModel.shareInvite(context) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Поделиться ссылкой")
        }
        Spacer(Modifier.height(8.dp))
        // This only sets the flag to true; nothing here sets it back to false.
        OutlinedButton(
            onClick = { showInviteQr.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Показать QR-код")
        }
    }
}
