package com.zalririo.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.InviteInfoDto
import com.zalririo.app.util.InviteQrEncoder

/** The QR code of the user's invite link, for a friend to scan. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteQrBottomSheet(viewModel: MainViewModel, onDismiss: () -> Unit) {
    var invite by remember { mutableStateOf<InviteInfoDto?>(null) }
    LaunchedEffect(Unit) {
        invite = viewModel.loadInvite()
        if (invite == null) onDismiss()
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("QR-код приглашения", style = MaterialTheme.typography.titleMedium)
            val link = invite?.invite_url
            if (link == null) {
                CircularProgressIndicator()
            } else {
                val qr = remember(link) { InviteQrEncoder.encode(link).asImageBitmap() }
                Image(qr, contentDescription = "QR-код приглашения", modifier = Modifier.size(240.dp))
                Text(link, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
