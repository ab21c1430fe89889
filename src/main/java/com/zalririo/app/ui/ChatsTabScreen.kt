package com.zalririo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zalririo.app.push.PendingNavigation
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** The Chats tab: the chat list, and the screens that open from it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsTabScreen(viewModel: MainViewModel) {
    val destination by viewModel.chatDestination.collectAsState()
    val openChatId by PendingNavigation.openChatId.collectAsState()
    LaunchedEffect(openChatId) { PendingNavigation.consumeOpenChat()?.let { viewModel.openChatById(it) } }
    BackHandler(enabled = destination != null) { viewModel.closeChatDestination() }
    when (val current = destination) {
        is ChatDestination.Thread -> ChatThreadScreen(current.chat, viewModel, onBack = viewModel::closeChatDestination)
        ChatDestination.CreateGroup -> CreateGroupScreen(viewModel, onBack = viewModel::closeChatDestination)
        ChatDestination.MessageSearch -> MessageSearchScreen(viewModel, onBack = viewModel::closeChatDestination)
        else -> ChatList(viewModel)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatList(viewModel: MainViewModel) {
    val chats by viewModel.chats.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val drafts = viewModel.chatDrafts.collectAsState()
    val mutedChats = viewModel.mutedChats.collectAsState()
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { viewModel.loadChats() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Чаты") }, actions = {
            IconButton(onClick = viewModel::openCreateGroup) { Icon(Icons.Default.GroupAdd, contentDescription = "Новая группа") }
            ChatListSearchAction(viewModel)
        }) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    refreshing = true
                    viewModel.loadChats()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            if (chats.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Чатов пока нет") }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(chats.size, key = { chats[it].id }) { index ->
                    ChatListItem(chats, index, profile?.id, viewModel, drafts, mutedChats)
                }
            }
        }
    }
}
