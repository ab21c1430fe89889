package com.zalririo.app.ui

import android.app.Application
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalririo.app.ZalriRioApplication
import com.zalririo.app.data.ApiErrorMapper
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatActivityDto
import com.zalririo.app.data.ChatDraftStore
import com.zalririo.app.data.ChatMuteStore
import com.zalririo.app.data.MessageDeletedDto
import com.zalririo.app.data.MessageReadersDto
import com.zalririo.app.data.MessageSearchHitDto
import com.zalririo.app.data.MessageReactionsChangedDto
import com.zalririo.app.data.PinnedMessageChangedDto
import com.zalririo.app.data.PollUpdatedDto
import com.zalririo.app.data.ChatHubClient
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.data.EventCreateRequest
import com.zalririo.app.data.EventDto
import com.zalririo.app.data.EventUpdateRequest
import com.zalririo.app.data.InviteInfoDto
import com.zalririo.app.data.GeofenceDto
import com.zalririo.app.data.LocationDto
import com.zalririo.app.data.LocationHistoryDto
import com.zalririo.app.data.OfflineQueueStore
import com.zalririo.app.location.AutoShareIntervals
import com.zalririo.app.location.LocationAutoShareController
import com.zalririo.app.location.LocationProvider
import com.zalririo.app.location.LocationResult
import com.zalririo.app.data.PendingInviteStore
import com.zalririo.app.data.ScheduledMessageDto
import com.zalririo.app.data.UserDto
import com.zalririo.app.push.AppPresence
import com.zalririo.app.push.FcmTokenStore
import com.zalririo.app.push.PendingNavigation
import com.zalririo.app.util.LocalVoiceTranscriber
import com.zalririo.app.util.ProfileImageUtils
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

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

    // One refresh at a time, so that an older answer never replaces a newer one.
    private val friendsRefresh = Mutex()

    internal val _friendsError = MutableStateFlow<String?>(null)
    val friendsError: StateFlow<String?> = _friendsError.asStateFlow()

    internal val _myLocation = MutableStateFlow<LocationDto?>(null)
    val myLocation: StateFlow<LocationDto?> = _myLocation.asStateFlow()

    private val _selectedFriendId = MutableStateFlow<Int?>(null)
    val selectedFriendId: StateFlow<Int?> = _selectedFriendId.asStateFlow()

    internal val _historyTrackUserId = MutableStateFlow<Int?>(null)
    val historyTrackUserId: StateFlow<Int?> = _historyTrackUserId.asStateFlow()

    internal val _locationHistory = MutableStateFlow<LocationHistoryDto?>(null)
    val locationHistory: StateFlow<LocationHistoryDto?> = _locationHistory.asStateFlow()

    private val _devicePreview = MutableStateFlow<DeviceLocationPreview?>(null)
    val devicePreview: StateFlow<DeviceLocationPreview?> = _devicePreview.asStateFlow()

    private val _mapFocusRequest = MutableStateFlow<MapFocusRequest?>(null)
    val mapFocusRequest: StateFlow<MapFocusRequest?> = _mapFocusRequest.asStateFlow()

    /** Where the map was left, so that switching tabs keeps it. */
    var mapCamera: MapCameraState? = null

    private val _geofences = MutableStateFlow<List<GeofenceDto>>(emptyList())
    val geofences: StateFlow<List<GeofenceDto>> = _geofences.asStateFlow()

    private val _chatDestination = MutableStateFlow<ChatDestination?>(null)
    val chatDestination: StateFlow<ChatDestination?> = _chatDestination.asStateFlow()

    /** The chat whose thread is open, or null. */
    var activeChatId: Int? = null
        private set

    private val _chatDrafts = MutableStateFlow(ChatDraftStore.snapshot(app))
    val chatDrafts: StateFlow<Map<Int, String>> = _chatDrafts.asStateFlow()

    private val _mutedChats = MutableStateFlow(ChatMuteStore.snapshot(app))
    val mutedChats: StateFlow<Set<Int>> = _mutedChats.asStateFlow()

    /** Who is typing in each chat, by user id. */
    private val _chatActivities = MutableStateFlow<Map<Int, Map<Int, String>>>(emptyMap())
    val chatActivities: StateFlow<Map<Int, Map<Int, String>>> = _chatActivities.asStateFlow()

    private var olderMessagesExhausted = false

    private val _scheduledMessages = MutableStateFlow<List<ScheduledMessageDto>>(emptyList())
    val scheduledMessages: StateFlow<List<ScheduledMessageDto>> = _scheduledMessages.asStateFlow()

    /** The share of a photo upload that is done, or null while none runs. */
    private val _mediaUploadProgress = MutableStateFlow<Float?>(null)
    val mediaUploadProgress: StateFlow<Float?> = _mediaUploadProgress.asStateFlow()

    private val _transcribingMessageIds = MutableStateFlow<Set<Int>>(emptySet())
    val transcribingMessageIds: StateFlow<Set<Int>> = _transcribingMessageIds.asStateFlow()

    private val _transcriptionStatus = MutableStateFlow<String?>(null)
    val transcriptionStatus: StateFlow<String?> = _transcriptionStatus.asStateFlow()

    /** The photo of a message that the viewer shows, or null. */
    private val _viewedImageUrl = MutableStateFlow<String?>(null)
    val viewedImageUrl: StateFlow<String?> = _viewedImageUrl.asStateFlow()

    private val _messageReaders = MutableStateFlow<MessageReadersDto?>(null)
    val messageReaders: StateFlow<MessageReadersDto?> = _messageReaders.asStateFlow()

    private val _messageSearchResults = MutableStateFlow<List<MessageSearchHitDto>>(emptyList())
    val messageSearchResults: StateFlow<List<MessageSearchHitDto>> = _messageSearchResults.asStateFlow()

    /** A message that the open thread is to scroll to and highlight, as a search hit asks. */
    private val _highlightMessageId = MutableStateFlow<Int?>(null)
    val highlightMessageId: StateFlow<Int?> = _highlightMessageId.asStateFlow()

    /** The open chat's media of one kind, newest first, and whether older ones may remain. */
    private val _chatMedia = MutableStateFlow<List<ChatMessageDto>>(emptyList())
    val chatMedia: StateFlow<List<ChatMessageDto>> = _chatMedia.asStateFlow()
    private val _chatMediaLoading = MutableStateFlow(false)
    val chatMediaLoading: StateFlow<Boolean> = _chatMediaLoading.asStateFlow()

    /** Photo messages whose upload failed, with their photos, until a retry sends them. */
    private val failedMedia = mutableMapOf<Int, Pair<ChatMessageDto, List<Uri>>>()

    /** The server keeps no pinned chats, so the pins live in this session's list. */
    private val pinnedChatIds = mutableSetOf<Int>()

    private val _events = MutableStateFlow<List<EventDto>>(emptyList())
    val events: StateFlow<List<EventDto>> = _events.asStateFlow()

    private val _eventScope = MutableStateFlow("upcoming")
    val eventScope: StateFlow<String> = _eventScope.asStateFlow()

    /** The event whose detail is open. */
    private val _openEvent = MutableStateFlow<EventDto?>(null)
    val openEvent: StateFlow<EventDto?> = _openEvent.asStateFlow()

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
            launch { flushOfflineLocations() }
            launch { collectChatConnection() }
            launch { collectChatStatusUpdates() }
            launch { collectIncomingChatMessages() }
            launch { collectPollUpdates() }
            launch { collectReactionUpdates() }
            launch { ChatActivitiesLoop(this@MainViewModel).run() }
            launch { DeletedMessagesLoop(this@MainViewModel).run() }
            launch { MessageUpdatesLoop(this@MainViewModel).run() }
            launch { PinnedUpdatesLoop(this@MainViewModel).run() }
            launch { runCatching { loadChatsNow() } }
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
        viewModelScope.launch(errors) { friendsRefresh.withLock { refreshFriendsBody(silent, this@MainViewModel) } }
    }

    /** A change to the friendships, followed by a quiet refresh of the list. */
    private fun friendAction(success: String? = null, block: suspend () -> Unit) = action {
        block()
        success?.let(::showSuccess)
        friendsRefresh.withLock { refreshFriendsBody(true, this) }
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
        _mapFocusRequest.value = MapFocusRequest(MapFocusTarget.User(item.friendship.user.id))
        PendingNavigation.requestOpenLocation()
    }

    // ----- location -----

    fun consumeMapFocus() {
        _mapFocusRequest.value = null
    }

    /** The device's location, or null after its message was shown. */
    private suspend fun deviceLocation(): LocationResult.Ok? =
        when (val result = LocationProvider(getApplication()).getCurrentLocation()) {
            is LocationResult.Ok -> result
            is LocationResult.Fail -> {
                _uiMessage.tryEmit(UiMessage.Error(result.message))
                null
            }
        }

    /** Sends the device's location to the friends who see it. */
    fun shareLocationNow() = action {
        val here = deviceLocation() ?: return@action
        _myLocation.value = repo.updateLocation(here.latitude, here.longitude)
        _devicePreview.value = null
        _mapFocusRequest.value = MapFocusRequest(MapFocusTarget.Me)
        showSuccess("Локация отправлена")
        flushOfflineLocations()
    }

    /** Shows where the device is without sending it. */
    fun showWhereAmI() = action {
        val here = deviceLocation() ?: return@action
        _devicePreview.value = DeviceLocationPreview(here.latitude, here.longitude, here.accuracyMeters)
        _mapFocusRequest.value = MapFocusRequest(MapFocusTarget.DevicePreview)
    }

    fun sendSos() = action {
        val here = deviceLocation() ?: return@action
        val result = repo.sendSos(here.latitude, here.longitude)
        _myLocation.value = result.location
        showSuccess("SOS отправлен. Уведомлено друзей: ${result.notified_count}")
    }

    /** Locations the auto-share service could not send while offline. */
    private suspend fun flushOfflineLocations() {
        val queued = OfflineQueueStore.takeLocations(getApplication())
        queued.forEachIndexed { index, item ->
            runCatching { repo.updateLocation(item.latitude, item.longitude) }.onFailure {
                OfflineQueueStore.restoreLocations(getApplication(), queued.drop(index))
                return
            }
        }
    }

    fun loadLocationHistoryTrack(userId: Int?) {
        viewModelScope.launch(errors) { loadLocationHistoryTrackBody(userId, this@MainViewModel) }
    }

    fun clearLocationHistoryTrack() {
        _historyTrackUserId.value = null
        _locationHistory.value = null
    }

    fun loadGeofences() {
        viewModelScope.launch(errors) { _geofences.value = repo.listGeofences() }
    }

    private fun geofenceAction(success: String, block: suspend () -> Unit) = action {
        block()
        showSuccess(success)
        _geofences.value = repo.listGeofences()
    }

    fun createGeofence(name: String, targetUserId: Int, lat: Double, lon: Double, radius: Int, onEnter: Boolean, onExit: Boolean) =
        geofenceAction("Геозона создана") { repo.createGeofence(name.trim(), targetUserId, lat, lon, radius, onEnter, onExit) }

    fun updateGeofence(id: Int, name: String, radius: Int, onEnter: Boolean, onExit: Boolean) =
        geofenceAction("Геозона сохранена") { repo.updateGeofence(id, name.trim(), radius, onEnter, onExit) }

    fun deleteGeofence(id: Int) = geofenceAction("Геозона удалена") { repo.deleteGeofence(id) }

    /**
     * Sharing on or off, a pause, and the auto-share interval in seconds, which the backend
     * keeps in the field named minutes.
     */
    fun updateLocationSharing(enabled: Boolean, pauseForHours: Int? = null, autoShareIntervalSeconds: Int? = null) = action {
        _profile.value = repo.updateLocationSharing(enabled, pauseForHours, autoShareIntervalSeconds)
        if (autoShareIntervalSeconds != null) {
            LocationAutoShareController.sync(getApplication(), autoShareIntervalSeconds)
            showSuccess(AutoShareIntervals.successMessage(autoShareIntervalSeconds))
        } else {
            showSuccess(
                when {
                    !enabled -> "Отправка локации выключена"
                    pauseForHours != null -> "Отправка приостановлена на $pauseForHours ч"
                    else -> "Отправка локации включена"
                },
            )
        }
    }

    suspend fun loadInvite(): InviteInfoDto? = runCatching { repo.getInvite() }.onFailure(::showError).getOrNull()

    /** The invite link through the system share sheet. */
    fun shareInvite(context: Context) = action {
        val invite = repo.getInvite()
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, invite.invite_text)
        context.startActivity(Intent.createChooser(send, "Пригласить друга"))
    }

    // ----- chats -----

    private suspend fun loadChatsNow() {
        _chats.value = withPins(repo.listChats())
    }

    fun loadChats() {
        viewModelScope.launch(errors) { loadChatsNow() }
    }

    fun openChat(chat: ChatListItemDto): Job {
        _chatDestination.value = ChatDestination.Thread(chat)
        activeChatId = chat.id
        AppPresence.setActiveChatId(chat.id)
        olderMessagesExhausted = false
        _chatMessages.value = emptyList()
        return viewModelScope.launch(errors) {
            // Merged, so that a message that came live while the page loaded stays.
            val page = repo.getChatMessages(chat.id)
            _chatMessages.value = mergeChatMessages(_chatMessages.value, page)
            showFailedMessages(chat.id)
            loadScheduledMessages(chat.id)
            runCatching {
                chatHub.ensureConnected()
                chatHub.joinChat(chat.id)
            }
            markRead(chat.id)
        }
    }

    /** Opens a chat by id, as a notification or a friend's card asks. */
    fun openChatById(chatId: Int) = viewModelScope.launch(errors) {
        loadChatsNow()
        _chats.value.firstOrNull { it.id == chatId }?.let(::openChat)
    }

    fun openMessageSearch() {
        _chatDestination.value = ChatDestination.MessageSearch
    }

    fun openCreateGroup() {
        _chatDestination.value = ChatDestination.CreateGroup
    }

    fun searchMessages(query: String) = action {
        _messageSearchResults.value = if (query.isBlank()) emptyList() else repo.searchChatMessages(query.trim())
    }

    /** Opens the hit's chat, pages back until the message is loaded, and asks the thread to show it. */
    fun openMessageSearchHit(hit: MessageSearchHitDto) = viewModelScope.launch(errors) {
        loadChatsNow()
        val chat = _chats.value.firstOrNull { it.id == hit.chat_id } ?: return@launch
        openChat(chat).join()
        while (_chatMessages.value.none { it.id == hit.id } && loadOlderChatMessagesInternal()) Unit
        _highlightMessageId.value = hit.id
    }

    fun consumeHighlight() {
        _highlightMessageId.value = null
    }

    fun createGroupChat(title: String, memberIds: List<Int>) {
        action {
            val chat = repo.createGroupChat(title, memberIds)
            loadChatsNow()
            openChat(chat)
        }
    }

    fun addChatMembers(chatId: Int, ids: List<Int>) = action {
        val chat = repo.addChatMembers(chatId, ids)
        _chats.value = withPins(_chats.value.map { if (it.id == chat.id) chat else it })
        showSuccess("Участники добавлены")
    }

    fun closeChatDestination() {
        _chatDestination.value = null
    }

    private suspend fun markRead(chatId: Int) {
        val unseen = _chatMessages.value.filter { it.chat_id == chatId && it.sender.id != _profile.value?.id }
        chatHub.ackDelivered(unseen.map { it.id })
        chatHub.markChatRead(chatId)
        _chats.value = _chats.value.map { if (it.id == chatId) it.copy(unread_count = 0) else it }
    }

    fun leaveChatThread(chatId: Int) {
        if (activeChatId == chatId) {
            activeChatId = null
            AppPresence.setActiveChatId(null)
        }
        viewModelScope.launch(errors) {
            chatHub.leaveChat(chatId)
            runCatching { loadChatsNow() }
        }
    }

    fun saveChatDraft(chatId: Int, text: String) {
        if (text.isBlank()) ChatDraftStore.clear(getApplication(), chatId) else ChatDraftStore.set(getApplication(), chatId, text)
        _chatDrafts.value = ChatDraftStore.snapshot(getApplication())
    }

    /** "none" ends the activity, which the hub knows as null. */
    fun reportChatActivity(chatId: Int, activity: String) {
        // A lost typing hint is not worth an error message.
        viewModelScope.launch { runCatching { chatHub.setChatActivity(chatId, activity.takeUnless { it == "none" }) } }
    }

    fun setChatMuted(chatId: Int, muted: Boolean) {
        ChatMuteStore.setMuted(getApplication(), chatId, muted)
        _mutedChats.value = ChatMuteStore.snapshot(getApplication())
    }

    /** Sends through the hub; offline, the message is kept as failed until a retry. */
    fun sendChatMessage(chatId: Int, text: String, replyToMessageId: Int? = null) = action {
        val nonce = UUID.randomUUID().toString()
        try {
            upsertThreadMessage(chatHub.sendMessage(chatId, text, replyToMessageId, clientNonce = nonce))
            ChatDraftStore.clear(getApplication(), chatId)
            _chatDrafts.value = ChatDraftStore.snapshot(getApplication())
        } catch (e: Exception) {
            if (!ApiErrorMapper.isNetworkError(e)) throw e
            OfflineQueueStore.enqueueChatMessage(getApplication(), chatId, text, nonce)
            showFailedMessages(chatId)
            showError(e)
        }
    }

    /** Messages of the offline queue, shown in their thread with the status "failed". */
    private fun showFailedMessages(chatId: Int) {
        val me = _profile.value ?: return
        val failed = OfflineQueueStore.peekChatMessages(getApplication()).filter { it.chatId == chatId }.map {
            ChatMessageDto(
                id = -Math.abs(it.localId.hashCode()), chat_id = it.chatId, sender = me, text = it.text,
                created_at = java.time.Instant.ofEpochMilli(it.createdAt).toString(), status = "failed",
                client_nonce = it.localId,
            )
        }
        val media = failedMedia.values.map { it.first }.filter { it.chat_id == chatId }
        _chatMessages.value = mergeChatMessages(_chatMessages.value.filter { it.status != "failed" }, failed + media)
    }

    fun retryFailedChatMessage(msg: ChatMessageDto, onError: (String) -> Unit) {
        if (msg.id in failedMedia) return retryFailedChatMedia(getApplication(), msg.id)
        viewModelScope.launch(errors) {
            val queued = OfflineQueueStore.peekChatMessages(getApplication()).firstOrNull { it.localId == msg.client_nonce }
                ?: return@launch
            try {
                val sent = chatHub.sendMessage(queued.chatId, queued.text, clientNonce = queued.clientNonce ?: queued.localId)
                OfflineQueueStore.removeChatMessage(getApplication(), queued.localId)
                _chatMessages.value = _chatMessages.value.filter { it.id != msg.id }
                upsertThreadMessage(sent)
            } catch (e: Exception) {
                onError(ApiErrorMapper.message(e))
            }
        }
    }

    fun editChatMessage(messageId: Int, text: String) = action { upsertThreadMessage(chatHub.editMessage(messageId, text)) }

    fun deleteChatMessages(ids: List<Int>) = action { deleteChatMessagesInOrder(ids.sorted()) }

    fun forwardChatMessages(ids: List<Int>, targetChatId: Int) = action {
        ForwardChatMessagesAction(ids.sorted(), this, targetChatId).run()
    }

    /** Puts a message into the open thread, replacing the copy with its client nonce and, unless [replaceHeld] is false, the copy with its id. */
    fun upsertThreadMessage(m: ChatMessageDto, replaceHeld: Boolean = true) {
        if (m.chat_id == activeChatId && (replaceHeld || _chatMessages.value.none { it.id == m.id })) {
            val rest = _chatMessages.value.filterNot { it.client_nonce != null && it.client_nonce == m.client_nonce && it.id != m.id }
            _chatMessages.value = mergeChatMessages(rest, listOf(m))
        }
        _chats.value = _chats.value.map { chat ->
            if (chat.id == m.chat_id && (chat.last_message?.id ?: 0) <= m.id) chat.copy(last_message = m) else chat
        }
    }

    suspend fun handleIncomingChatMessage(msg: ChatMessageDto) {
        val mine = msg.sender.id == _profile.value?.id
        if (_chats.value.none { it.id == msg.chat_id }) {
            runCatching { loadChatsNow() }
        }
        upsertThreadMessage(msg, replaceHeld = false)
        if (mine && msg.chat_id == activeChatId && _scheduledMessages.value.isNotEmpty()) runCatching { loadScheduledMessages(msg.chat_id) }
        if (mine) return
        if (msg.chat_id == activeChatId) {
            chatHub.ackDelivered(listOf(msg.id))
            chatHub.markChatRead(msg.chat_id)
        } else {
            chatHub.ackDelivered(listOf(msg.id))
            _chats.value = _chats.value.map { if (it.id == msg.chat_id) it.copy(unread_count = it.unread_count + 1) else it }
        }
    }

    fun applyMessageUpdated(m: ChatMessageDto) = upsertThreadMessage(m)

    fun applyMessageDeleted(dto: MessageDeletedDto) {
        val update = { m: ChatMessageDto -> if (m.id == dto.message_id) m.copy(is_deleted = true, text = "", attachment_url = null, attachment_urls = null) else m }
        _chatMessages.value = _chatMessages.value.map(update)
        _chats.value = _chats.value.map { c -> c.last_message?.let { c.copy(last_message = update(it)) } ?: c }
    }

    fun applyPinnedMessageChanged(dto: PinnedMessageChangedDto) {
        _chats.value = _chats.value.map { if (it.id == dto.chat_id) it.copy(pinned_message = dto.pinned_message) else it }
    }

    fun applyPollUpdate(dto: PollUpdatedDto) {
        _chatMessages.value = _chatMessages.value.map { if (it.id == dto.message_id) it.copy(poll = dto.poll) else it }
    }

    fun applyReactionUpdate(dto: MessageReactionsChangedDto) {
        _chatMessages.value = _chatMessages.value.map { if (it.id == dto.message_id) it.copy(reactions = dto.reactions) else it }
    }

    fun applyChatActivity(dto: ChatActivityDto) {
        val current = _chatActivities.value[dto.chat_id].orEmpty()
        val next = if (dto.activity == "none") current - dto.user_id else current + (dto.user_id to dto.activity)
        _chatActivities.value = _chatActivities.value + (dto.chat_id to next)
    }

    /** One page of older messages of the open thread; false when there are no more. */
    suspend fun loadOlderChatMessagesInternal(): Boolean {
        val chatId = activeChatId ?: return false
        if (olderMessagesExhausted) return false
        val oldest = _chatMessages.value.filter { it.id > 0 }.minOfOrNull { it.id } ?: return false
        val page = repo.getChatMessages(chatId, beforeId = oldest)
        if (page.isEmpty()) olderMessagesExhausted = true
        _chatMessages.value = mergeChatMessages(_chatMessages.value, page)
        return page.isNotEmpty()
    }

    fun loadOlderChatMessages() {
        viewModelScope.launch(errors) { loadOlderChatMessagesInternal() }
    }

    private fun withPins(chats: List<ChatListItemDto>) =
        chats.map { it.copy(is_pinned = it.id in pinnedChatIds) }.sortedByDescending { it.is_pinned }

    fun setChatPinned(chat: ChatListItemDto, pinned: Boolean) {
        if (pinned) pinnedChatIds += chat.id else pinnedChatIds -= chat.id
        _chats.value = withPins(_chats.value)
    }

    fun pinChatMessage(msg: ChatMessageDto) = pinChatMessage(msg.id)

    fun pinChatMessage(messageId: Int) = action { applyPinnedMessageChanged(chatHub.pinMessage(messageId)) }

    fun unpinChatMessage(chatId: Int? = activeChatId) = action {
        chatId?.let { applyPinnedMessageChanged(chatHub.unpinMessage(it)) }
    }

    fun stopVoice() = voicePlayback.stop()

    fun toggleMessageReaction(messageId: Int, emoji: String) = action { applyReactionUpdate(chatHub.toggleReaction(messageId, emoji)) }

    fun voteChatPoll(messageId: Int, optionIds: List<Int>) = action { applyPollUpdate(chatHub.votePoll(messageId, optionIds)) }

    fun sendChatPoll(chatId: Int, question: String, options: List<String>, allowsMultiple: Boolean) = action {
        upsertThreadMessage(chatHub.sendPoll(chatId, question, options, allowsMultiple))
    }

    fun loadMessageReaders(messageId: Int) = action { _messageReaders.value = chatHub.getMessageReaders(messageId) }

    fun closeMessageReaders() {
        _messageReaders.value = null
    }

    fun sendChatSticker(chatId: Int, code: String, replyToMessageId: Int?) = action {
        upsertThreadMessage(chatHub.sendSticker(chatId, code, replyToMessageId))
    }

    fun sendChatVoice(chatId: Int, file: File, durationSec: Int, replyToId: Int?) = action {
        sendChatVoiceBody(file, this, chatId, durationSec, replyToId)
    }

    /** Compresses and uploads each photo, then sends them as one message; offline it is kept as failed. */
    fun sendChatPhotos(context: Context, chatId: Int, uris: List<Uri>, caption: String, replyToMessageId: Int?) = action {
        val nonce = UUID.randomUUID().toString()
        try {
            val urls = uris.mapIndexed { index, uri ->
                _mediaUploadProgress.value = index / uris.size.toFloat()
                val part = withContext(Dispatchers.IO) { ProfileImageUtils.createChatImagePart(context, uri) }
                repo.uploadChatAttachment(chatId, part).attachment_url
            }
            _mediaUploadProgress.value = 1f
            upsertThreadMessage(chatHub.sendMessage(chatId, caption, replyToMessageId, urls.first(), nonce, urls))
        } catch (e: Exception) {
            if (!ApiErrorMapper.isNetworkError(e)) throw e
            val me = _profile.value ?: throw e
            val failed = ChatMessageDto(
                id = -Math.abs(nonce.hashCode()), chat_id = chatId, sender = me, text = caption,
                created_at = java.time.Instant.now().toString(), status = "failed", client_nonce = nonce,
                attachment_urls = uris.map { it.toString() },
            )
            failedMedia[failed.id] = failed to uris
            upsertThreadMessage(failed)
            showError(e)
        } finally {
            _mediaUploadProgress.value = null
        }
    }

    fun retryFailedChatMedia(context: Context, messageId: Int) {
        val (msg, uris) = failedMedia.remove(messageId) ?: return
        _chatMessages.value = _chatMessages.value.filter { it.id != messageId }
        sendChatPhotos(context, msg.chat_id, uris, msg.text, null)
    }

    /** Loads a page of the open chat's media of [kind]; [more] adds the page before the loaded ones. */
    fun loadChatMedia(kind: String, more: Boolean = false) {
        val chatId = activeChatId ?: return
        viewModelScope.launch(errors) {
            _chatMediaLoading.value = true
            try {
                if (!more) _chatMedia.value = emptyList()
                val before = if (more) _chatMedia.value.minOfOrNull { it.id } else null
                val page = repo.getChatMedia(chatId, kind, before)
                _chatMedia.value = if (more) _chatMedia.value + page else page
            } finally {
                _chatMediaLoading.value = false
            }
        }
    }

    private suspend fun loadScheduledMessages(chatId: Int) {
        _scheduledMessages.value = repo.listScheduledMessages(chatId)
    }

    fun scheduleChatMessage(chatId: Int, text: String, sendAtIso: String, replyToMessageId: Int?) = action {
        repo.scheduleChatMessage(chatId, text, sendAtIso, replyToMessageId, clientNonce = UUID.randomUUID().toString())
        loadScheduledMessages(chatId)
        showSuccess("Сообщение запланировано")
    }

    fun cancelScheduledMessage(id: Int) = action {
        val chatId = activeChatId ?: return@action
        repo.cancelScheduledMessage(chatId, id)
        loadScheduledMessages(chatId)
    }

    /** Saves an attachment to Downloads through the system's download manager. */
    fun downloadChatAttachment(msg: ChatMessageDto, url: String) {
        val name = url.substringBefore('?').substringAfterLast('/')
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        runCatching { getApplication<Application>().getSystemService(DownloadManager::class.java)!!.enqueue(request) }
            .onSuccess { showSuccess("Загрузка: $name") }
            .onFailure(::showError)
    }

    /** A photo opens in the viewer; any other file in the app that the system picks for it. */
    fun openChatAttachment(msg: ChatMessageDto, url: String) {
        if (msg.photoUrls().isNotEmpty()) {
            _viewedImageUrl.value = url
            return
        }
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { getApplication<Application>().startActivity(view) }.onFailure(::showError)
    }

    fun closeImageViewer() {
        _viewedImageUrl.value = null
    }

    /** Recognises a voice message on the device and saves the text on the server. */
    fun transcribeMessage(chatId: Int, msg: ChatMessageDto) {
        val url = avatarUrl(msg.attachment_url) ?: return
        if (msg.id in _transcribingMessageIds.value) return
        _transcribingMessageIds.value += msg.id
        action {
            try {
                val text = LocalVoiceTranscriber.transcribeUrl(getApplication(), url) { _transcriptionStatus.value = it }
                upsertThreadMessage(repo.transcribeVoiceMessage(chatId, msg.id, text))
            } finally {
                _transcribingMessageIds.value -= msg.id
                _transcriptionStatus.value = null
            }
        }
    }

    // ----- profile -----

    /** Saves the names, links or unlinks Telegram as the field says, and uploads a new avatar. */
    fun updateProfile(context: Context, username: String, displayName: String, telegramUsername: String, avatar: PendingAvatar?) = action {
        var user = repo.updateProfile(username.trim(), displayName.trim()).user
        val telegram = telegramUsername.trim().removePrefix("@")
        if (telegram.isEmpty() && user.telegram_linked) {
            user = repo.unlinkTelegram()
        } else if (telegram.isNotEmpty() && !telegram.equals(user.telegram_username, ignoreCase = true)) {
            user = repo.linkTelegram(telegram)
        }
        when (avatar) {
            is PendingAvatar.Preset -> user = repo.uploadAvatar(ProfileImageUtils.createAvatarPartFromDrawable(context, avatar.drawableId))
            is PendingAvatar.Gallery -> user = repo.uploadAvatar(ProfileImageUtils.createAvatarPart(context, avatar.uri))
            null -> Unit
        }
        _profile.value = user
        showSuccess("Профиль сохранён")
    }

    fun updateStatus(status: String?) = action {
        _profile.value = repo.updateStatus(status.orEmpty())
    }

    /** Saves the copy of the user's data as a JSON file and offers it through the share sheet. */
    fun exportMyData(context: Context) = action {
        val export = repo.exportMyData()
        val file = withContext(Dispatchers.IO) {
            java.io.File(context.cacheDir, "zalririo-export.json").apply {
                writeText(com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(export))
            }
        }
        val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Мои данные"))
    }

    fun changePassword(current: String, new: String) = action {
        repo.changePassword(current, new)
        showSuccess("Пароль изменён")
    }

    fun deleteAccount(password: String) = action {
        repo.deleteAccount(password)
        logout(sessionExpired = true)
    }

    fun sendFeedback(text: String, contact: String, onSuccess: () -> Unit) = action {
        showSuccess(repo.sendFeedback(text.trim(), contact.trim()).message)
        onSuccess()
    }

    // ----- events -----

    fun loadEvents(scope: String = _eventScope.value) {
        _eventScope.value = scope
        viewModelScope.launch(errors) { _events.value = repo.listEvents(scope) }
    }

    fun openEvent(eventId: Int) {
        viewModelScope.launch(errors) { _openEvent.value = repo.getEvent(eventId) }
    }

    fun closeEvent() {
        _openEvent.value = null
    }

    /** Keeps the list in order and the open detail current after a change. */
    private fun eventAction(success: String, onDone: () -> Unit = {}, block: suspend () -> EventDto) = action {
        val event = block()
        if (_eventScope.value == "upcoming") _events.value = upsertEvent(_events.value, event)
        if (_openEvent.value?.id == event.id) _openEvent.value = event
        showSuccess(success)
        onDone()
    }

    fun createEvent(request: EventCreateRequest, onDone: () -> Unit) = eventAction("Мероприятие создано", onDone) {
        repo.createEvent(request.title, request.description.orEmpty(), request.starts_at, request.ends_at.orEmpty(),
            request.latitude, request.longitude, request.place_label.orEmpty(), request.invitee_ids.orEmpty())
    }

    fun updateEvent(eventId: Int, request: EventUpdateRequest, onDone: () -> Unit) =
        eventAction("Мероприятие сохранено", onDone) { repo.updateEvent(eventId, request) }

    fun setEventRsvp(eventId: Int, status: String) = eventAction("Ответ сохранён") { repo.setEventRsvp(eventId, status) }

    fun addEventMembers(eventId: Int, ids: List<Int>) = eventAction("Участники добавлены") { repo.addEventMembers(eventId, ids) }

    fun cancelEvent(eventId: Int) = eventAction("Мероприятие отменено") { repo.cancelEvent(eventId) }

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
            LocationAutoShareController.stop(getApplication())
            repo.logout()
            withContext(Dispatchers.IO) { chatHub.disconnect() }
            _profile.value = null
            _chats.value = emptyList()
            pinnedChatIds.clear()
            _chatMessages.value = emptyList()
            _chatDestination.value = null
            _friends.value = emptyList()
            _myLocation.value = null
            _geofences.value = emptyList()
            clearLocationHistoryTrack()
            _loggedIn.value = false
        }
    }
}
