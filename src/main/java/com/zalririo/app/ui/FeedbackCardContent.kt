/*
 * Renders a feedback form inside a card column: a heading, a hint, a message field, an optional
 * contact field and a send button. The caller owns all state and passes it in as two editable
 * strings plus a loading flag. While that flag is true, both fields and the button are disabled.
 * Pressing the button hands both strings to model.sendFeedback, along with a callback that empties
 * the fields.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns these holders, so edits and resets made here show up wherever else the caller
 * reads them.
 */
internal class FeedbackCardContent(
    private val model: MainViewModel,
    private val feedbackText: MutableState<String>,
    private val loading: State<Boolean>,
    private val feedbackContact: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Обратная связь",
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Напишите вопрос или предложение — сообщение увидит администратор.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(12.dp))
            // The length check rejects a whole edit rather than truncating it, so pasting 2500
            // characters into an empty field leaves it empty.
            OutlinedTextField(
                value = feedbackText.value,
                onValueChange = {
                    // Input beyond the length limit is ignored
                    if (it.length <= 2000) feedbackText.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                shape = RoundedCornerShape(12.dp),
                maxLines = 8,
                minLines = 4,
                label = { Text("Ваш вопрос или предложение") }
            )
            Spacer(Modifier.height(12.dp))
            // The contact field follows the same rule: an edit that would reach 121 characters is
            // dropped and the previous value stays.
            OutlinedTextField(
                value = feedbackContact.value,
                onValueChange = {
                    if (it.length <= 120) feedbackContact.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                shape = RoundedCornerShape(12.dp),
                singleLine = true,
                label = { Text("Email или телефон (необязательно)") },
                placeholder = { Text("+7… или name@mail.ru") }
            )
            Spacer(Modifier.height(12.dp))
            // A message of only spaces keeps the button disabled, while an empty contact is
            // accepted.
            FilledTonalButton(
                onClick = {
                    model.sendFeedback(feedbackText.value, feedbackContact.value) {
                        // sendFeedback decides whether and when this reset runs.
                        feedbackText.value = ""
                        feedbackContact.value = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value && feedbackText.value.isNotBlank(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("Отправить")
            }
        }
    }
}
