package com.zalririo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalririo.app.ZalriRioApplication
import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatHubClient
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.data.PendingInviteStore
import com.zalririo.app.data.UserDto
import com.zalririo.app.push.FcmTokenStore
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
            _loggedIn.value = false
        }
    }
}
