package com.zalririo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The Friends tab: adding friends and invites, then the list of friendships. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsTabScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val friends by viewModel.friends.collectAsState()
    val friendsLoading by viewModel.friendsLoading.collectAsState()
    val friendsError by viewModel.friendsError.collectAsState()
    val loading = viewModel.loading.collectAsState()
    val selectedFriendId = viewModel.selectedFriendId.collectAsState()
    val myLocation = viewModel.myLocation.collectAsState()
    val friendUsername = remember { mutableStateOf("") }
    val friendTelegram = remember { mutableStateOf("") }
    val showInviteQr = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { viewModel.refreshFriends() }
    if (showInviteQr.value) {
        InviteQrBottomSheet(viewModel) { showInviteQr.value = false }
    }
    val itemContent = FriendItemContent(friends, viewModel, selectedFriendId, myLocation, context, loading)
    PullToRefreshBox(
        isRefreshing = friendsLoading,
        onRefresh = { viewModel.refreshFriends() },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column { FriendsTabColumnContent(viewModel, context, friendUsername, loading, friendTelegram, showInviteQr) }
            }
            if (friends.any { it.friendship.status == "accepted" }) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Моя локация всем друзьям", style = MaterialTheme.typography.bodyMedium)
                        Row {
                            TextButton(onClick = { viewModel.updateSharingWithAll(true) }, enabled = !loading.value) { Text("Показать") }
                            TextButton(onClick = { viewModel.updateSharingWithAll(false) }, enabled = !loading.value) { Text("Скрыть") }
                        }
                    }
                }
            }
            friendsError?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            items(friends.size, key = { friends[it].friendship.id }) { index -> itemContent(this, index) }
        }
    }
}
