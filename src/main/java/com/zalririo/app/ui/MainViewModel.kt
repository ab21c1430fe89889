package com.zalririo.app.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalririo.app.ZalriRioApplication
import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatHubClient
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.data.InviteInfoDto
import com.zalririo.app.data.LocationDto
import com.zalririo.app.data.PendingInviteStore
import com.zalririo.app.data.UserDto
import com.zalririo.app.push.FcmTokenStore
import com.zalririo.app.push.PendingNavigation
import com.zalririo.app.util.VoicePlaybackController
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val repo = ApiRepository(app)
    val chatHub = ChatHubClient(repo.chatHubUrl()) { repo.token }
    val voicePlayback: VoicePlaybackController = (app as ZalriRioApplication).voicePlayback

    /** Errors of every launched job end as a snackbar through showError. */
    private val errors = MainViewModelExceptionHandler(CoroutineExceptionHandler, this)
    private var sessionJob: Job? = null

    private val _loggedIn = MutableStateFlow(repo.isLoggedIn())
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    internal val _profile = MutableStateFlow<UserDto?>(null)
    val profile: StateFlow<UserDto?> = _profile.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _profileLoading = MutableStateFlow(false)
    val profileLoading: StateFlow<Boolean> = _profileLoading.asStateFlow()

    internal val _uiMessage = MutableSharedFlow<UiMessage>(extraBufferCapacity = 16)
    val uiMessage: SharedFlow<UiMessage> = _uiMessage.asSharedFlow()

    internal val _chats = MutableStateFlow<List<ChatListItemDto>>(emptyList())
    val chats: StateFlow<List<ChatListItemDto>> = _chats.asStateFlow()

    internal val _chatMessages = MutableStateFlow<List<ChatMessageDto>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessageDto>> = _chatMessages.asStateFlow()

    internal val _friends = MutableStateFlow<List<FriendListItem>>(emptyList())
    val friends: StateFlow<List<FriendListItem>> = _friends.asStateFlow()

    internal val _friendsLoading = MutableStateFlow(false)
    val friendsLoading: StateFlow<Boolean> = _friendsLoading.asStateFlow()

    internal val _friendsError = MutableStateFlow<String?>(null)
    val friendsError: StateFlow<String?> = _friendsError.asStateFlow()

    internal val _myLocation = MutableStateFlow<LocationDto?>(null)
    val myLocation: StateFlow<LocationDto?> = _myLocation.asStateFlow()

    private val _selectedFriendId = MutableStateFlow<Int?>(null)
    val selectedFriendId: StateFlow<Int?> = _selectedFriendId.asStateFlow()

    init {
        if (repo.isLoggedIn()) startSession()
    }

    fun showError(error: Throwable) {
        _uiMessage.tryEmit(UiMessage.Error(ApiErrorMapper.message(error)))
    }

    fun showSuccess(message: String) {
        _uiMessage.tryEmit(UiMessage.Success(message))
    }

    /** Runs a user action with the shared busy flag; its failure becomes a snackbar. */
    private fun action(block: suspend () -> Unit) = viewModelScope.launch(errors) {
        _loading.value = true
        try {
            block()
        } finally {
            _loading.value = false
        }
    }

    fun avatarUrl(path: String?): String? = repo.resolveAvatarUrl(path)

    fun login(username: String, password: String) = action {
        repo.login(username.trim(), password)
        startSession()
    }

    fun register(username: String, password: String, displayName: String) = action {
        repo.register(username.trim(), password, displayName.trim())
        startSession()
    }

    fun requestPasswordReset(username: String, telegramUsername: String, onSent: () -> Unit) = action {
        val response = repo.requestPasswordReset(username, telegramUsername)
        showSuccess(response.message ?: "Код отправлен в Telegram")
        onSent()
    }

    fun confirmPasswordReset(
        username: String,
        telegramUsername: String,
        code: String,
        newPassword: String,
        onDone: () -> Unit,
    ) = action {
        repo.confirmPasswordReset(username, telegramUsername, code, newPassword)
        showSuccess("Пароль изменён. Войдите с новым паролем")
        onDone()
    }

    /** What a signed-in session keeps running: the profile, the push token, the chat hub. */
    private fun startSession() {
        _loggedIn.value = true
        sessionJob?.cancel()
        sessionJob = viewModelScope.launch(errors) {
            launch { loadProfileNow() }
            launch { FcmTokenStore.get(getApplication())?.let { runCatching { repo.updateFcmToken(it) } } }
            redeemPendingInvite()
            launch { collectChatConnection() }
            launch { collectChatStatusUpdates() }
            launch { runCatching { chatHub.ensureConnected() } }
        }
    }

    /** A code from an invite link becomes a friend request once signed in, then is forgotten. */
    fun redeemPendingInvite() {
        if (!repo.isLoggedIn()) return
        val store = PendingInviteStore(getApplication())
        val code = store.code ?: return
        store.clear()
        viewModelScope.launch(errors) {
            val friendship = repo.requestFriendByInvite(code)
            showSuccess("Заявка в друзья отправлена: ${friendship.user.display_name}")
        }
    }

    // ----- friends -----

    fun refreshFriends(silent: Boolean = false) {
        viewModelScope.launch(errors) { refreshFriendsBody(silent, this@MainViewModel) }
    }

    /** A change to the friendships, followed by a quiet refresh of the list. */
    private fun friendAction(success: String? = null, block: suspend () -> Unit) = action {
        block()
        success?.let(::showSuccess)
        refreshFriendsBody(true, this)
    }

    fun addFriend(username: String) = friendAction("Заявка отправлена") { repo.requestFriend(username.trim()) }

    fun addFriendByTelegram(telegram: String) =
        friendAction("Заявка отправлена") { repo.requestFriendByTelegram(telegram.trim()) }

    fun acceptFriend(item: FriendListItem) = friendAction("Теперь вы друзья") { repo.acceptFriend(item.friendship.id) }

    fun removeFriend(item: FriendListItem) = friendAction { repo.removeFriend(item.friendship.id) }

    fun toggleFavorite(item: FriendListItem) =
        friendAction { repo.updateFriendFavorite(item.friendship.id, !item.friendship.is_favorite) }

    fun updateFriendSharing(item: FriendListItem, share: Boolean) =
        friendAction { repo.updateFriendLocationShare(item.friendship.id, share) }

    fun updateSharingWithAll(share: Boolean) = friendAction(
        if (share) "Ваша локация видна всем друзьям" else "Ваша локация скрыта от всех друзей",
    ) { repo.bulkUpdateFriendLocationShare(share) }

    /** Opens, or first creates, the direct chat with a friend in the Chats tab. */
    fun openFriendChat(item: FriendListItem) = action {
        PendingNavigation.requestOpenChat(repo.createOrGetDirectChat(item.friendship.user.id).id)
    }

    /** Shows the friend on the map. */
    fun selectFriend(item: FriendListItem) {
        _selectedFriendId.value = item.friendship.user.id
        PendingNavigation.requestOpenLocation()
    }

    suspend fun loadInvite(): InviteInfoDto? = runCatching { repo.getInvite() }.onFailure(::showError).getOrNull()

    /** The invite link through the system share sheet. */
    fun shareInvite(context: Context) = action {
        val invite = repo.getInvite()
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, invite.invite_text)
        context.startActivity(Intent.createChooser(send, "Пригласить друга"))
    }

    private suspend fun loadProfileNow() {
        _profileLoading.value = true
        try {
            _profile.value = repo.getProfile()
        } catch (e: Exception) {
            if (ApiErrorMapper.isUnauthorized(e)) {
                logout(true)
                _uiMessage.tryEmit(UiMessage.Error("Сессия истекла. Войдите снова"))
            } else {
                showError(e)
            }
        } finally {
            _profileLoading.value = false
        }
    }

    fun loadProfile() {
        viewModelScope.launch(errors) { loadProfileNow() }
    }

    /** A session that the server ended is only forgotten here; a user's logout also drops the push token. */
    fun logout(sessionExpired: Boolean = false) {
        sessionJob?.cancel()
        viewModelScope.launch(errors) {
            if (!sessionExpired) runCatching { repo.clearFcmToken() }
            repo.logout()
            withContext(Dispatchers.IO) { chatHub.disconnect() }
            _profile.value = null
            _chats.value = emptyList()
            _chatMessages.value = emptyList()
            _friends.value = emptyList()
            _myLocation.value = null
            _loggedIn.value = false
        }
    }
}
