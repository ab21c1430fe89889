/*
 * Renders the empty-map block: a heading, a hint, an invite button that is always shown, and an
 * enable-sharing button while sharing is off. The profile state is read during composition, so the
 * sharing button disappears once the profile reports sharing as enabled. Both buttons delegate to
 * MainViewModel, and the invite passes the held Context.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.UserDto

// Card content shown when no one is on the map: an invite button, plus an enable-sharing button while sharing is off.
internal class LocationSharingCard(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val profile: androidx.compose.runtime.State<UserDto?>
) {
    // Fills the empty state block with the invite and sharing actions.
    @Composable
    operator fun invoke(
        columnContext: ColumnScope
    ) {
        // Adds its own 16dp padding and 8dp spacing between the children.
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("На карте пока никого нет", style = MaterialTheme.typography.titleSmall)
            Text(
                "Пригласите друга или включите шаринг локации в профиле.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            OutlinedButton(
                onClick = { viewModel.shareInvite(context) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                // No content description, because the text label next to the icon already names
                // the action.
                Icon(Icons.Rounded.Share, null)
                Spacer(Modifier.width(8.dp))
                Text("Пригласить друзей")
            }
            // Read once into a local so the nullable profile can be smart-cast in the check below.
            val user = profile.value
            // A null profile is treated the same as sharing being off, so the button shows until a
            // loaded profile confirms that sharing is enabled.
            if (user == null || !user.location_sharing_enabled) {
                // The tap only asks the view model to enable sharing; the button hides only after
                // the profile state reflects the change.
                Button(
                    onClick = {
                        viewModel.updateLocationSharing(true)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Включить отправку")
                }
            }
        }
    }
}
