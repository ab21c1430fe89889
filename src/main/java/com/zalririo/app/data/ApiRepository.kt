/*
 * Wraps the app's HTTP backend. ApiRepository keeps the session token and username in private
 * shared preferences and builds one OkHttp client and one Retrofit service from them. Every
 * request passes through an interceptor that reads the stored token when the request is sent, so
 * login, profile updates and logout change authorization for later calls without rebuilding the
 * client. Most methods put their arguments into a request object and return the decoded response.
 * login, register, updateProfile, deleteAccount and logout also write or clear the stored session,
 * and avatar and chat hub URLs are built from the same configured base URL.
 */
package com.zalririo.app.data

import android.content.Context
import android.content.SharedPreferences
import com.zalririo.app.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiRepository(context: Context) {
    /**
     * Backing store for the session; the token and username getters read it on every access, so
     * there is no in-memory copy that could go stale.
     */
    private val prefs = context.getSharedPreferences("zalririo", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; putting null removes the key, so the getter then returns null.
            prefs.edit().putString("token", value).apply()
        }

    var username: String?
        get() = prefs.getString("username", null)
        set(value) {
            prefs.edit().putString("username", value).apply()
        }

    /**
     * An empty or whitespace-only token counts as logged out here, while the interceptor checks
     * only for null before attaching it.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    // Absolute and local URIs are returned unchanged; server-relative paths are prefixed with the API host.
    fun resolveAvatarUrl(path: String?): String? {
        // Null, empty and blank paths all give null, so callers can treat null as having no
        // avatar.
        if (path.isNullOrBlank()) return null
        return when {
            path.startsWith("http://") ||
                path.startsWith("https://") ||
                path.startsWith("content:") ||
                path.startsWith("file:") -> path
            else -> "${BuildConfig.API_BASE_URL.trimEnd('/')}$path"
        }
    }

    /**
     * Runs for each request. It copies the outgoing request and adds a Bearer Authorization header
     * only when a token is stored, so calls made before login go out without it.
     */
    private val authInterceptor = Interceptor { chain ->
        val req = chain.request().newBuilder()
        // Reads preferences once into a local so the null check and the header use the same value.
        val t = token
        if (t != null) {
            req.header("Authorization", "Bearer $t")
        }
        chain.proceed(req.build())
    }

    /**
     * The read, write and connect limits apply to single steps, while callTimeout bounds the whole
     * call. The auth interceptor is added before logging, so the logger sees the request with its
     * header; BASIC level logs only request and response lines, not headers.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()

    private val api: ZalriRioApi = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ZalriRioApi::class.java)

    /**
     * Registers the account, then logs in with the same credentials to store a token.
     */
    suspend fun register(username: String, password: String, displayName: String) {
        api.register(RegisterRequest(username, password, displayName))
        // If register throws, login is never attempted; if login throws after a successful
        // register, the account exists but no session is stored.
        login(username, password)
    }

    suspend fun login(username: String, password: String) {
        val resp = api.login(username, password)
        // Both fields are written only after the call returns, so a failed login leaves the
        // previous session untouched.
        token = resp.access_token
        this.username = username
    }

    suspend fun requestPasswordReset(username: String, telegramUsername: String): PasswordResetResponse =
        api.requestPasswordReset(
            PasswordResetRequest(username.trim(), telegramUsername.trim().trimStart(*charArrayOf())),
        )

    suspend fun confirmPasswordReset(
        username: String,
        telegramUsername: String,
        code: String,
        newPassword: String,
    ): PasswordResetResponse = api.confirmPasswordReset(
        PasswordResetConfirmRequest(
            username.trim(),
            telegramUsername.trim().trimStart(*charArrayOf()),
            code.trim(),
            newPassword,
        ),
    )

    /**
     * Clears only the local session: there is no server call here, and the FCM token is not
     * cleared.
     */
    fun logout() {
        token = null
        username = null
    }

    /**
     * The nullable token is passed through as given; Gson by default leaves null fields out of the
     * JSON body.
     */
    suspend fun updateFcmToken(token: String?) {
        api.updateFcmToken(FcmTokenRequest(token))
    }

    suspend fun clearFcmToken() {
        api.clearFcmToken()
    }

    suspend fun exportMyData(): AccountExportDto = api.exportMyData()

    suspend fun deleteAccount(password: String) {
        api.deleteAccount(DeleteAccountRequest(password))
        // Runs only when the delete call returns without throwing, so a failed deletion keeps the
        // user logged in.
        logout()
    }

    suspend fun getProfile(): UserDto = api.getProfile()

    suspend fun updateProfile(username: String?, displayName: String): ProfileUpdateResponse {
        val res = api.updateProfile(ProfileUpdateRequest(username, displayName))
        // The stored token is replaced only when the response carries one; otherwise the current
        // token stays.
        res.access_token?.let { token = it }
        // Stores the username from the server response rather than the argument, so the saved name
        // matches what the server accepted.
        this.username = res.user.username
        return res
    }

    suspend fun updateStatus(status: String): UserDto = api.updateStatus(UserStatusUpdateRequest(status))

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        api.changePassword(ChangePasswordRequest(currentPassword, newPassword))
    }

    /**
     * The optional values default to null, and default Gson omits null fields, so only the values
     * given are sent.
     */
    suspend fun updateLocationSharing(
        enabled: Boolean,
        pauseForHours: Int? = null,
        autoShareIntervalMinutes: Int? = null,
    ): UserDto =
        api.updateLocationSharing(LocationSharingUpdateRequest(enabled, pauseForHours, autoShareIntervalMinutes))

    suspend fun linkTelegram(telegramUsername: String): UserDto =
        api.linkTelegram(TelegramLinkRequest(telegramUsername))

    suspend fun unlinkTelegram(): UserDto = api.unlinkTelegram()

    suspend fun getInvite(): InviteInfoDto = api.getInvite()

    suspend fun uploadAvatar(body: MultipartBody.Part): UserDto = api.uploadAvatar(body)

    suspend fun listFriends(): List<FriendshipDto> = api.listFriends()

    suspend fun requestFriend(friendUsername: String): FriendshipDto =
        api.requestFriend(FriendRequest(friendUsername))

    suspend fun requestFriendByTelegram(telegramUsername: String): FriendshipDto =
        api.requestFriendByTelegram(FriendRequestByTelegram(telegramUsername))

    suspend fun requestFriendByInvite(code: String): FriendshipDto =
        api.requestFriendByInvite(FriendRequestByInvite(code))

    suspend fun acceptFriend(friendshipId: Int): FriendshipDto =
        api.acceptFriend(friendshipId)

    suspend fun removeFriend(friendshipId: Int) {
        api.removeFriend(friendshipId)
    }

    suspend fun updateFriendLocationShare(friendshipId: Int, share: Boolean): FriendshipDto =
        api.updateFriendLocationShare(friendshipId, FriendLocationShareRequest(share))

    suspend fun bulkUpdateFriendLocationShare(share: Boolean): List<FriendshipDto> =
        api.bulkUpdateFriendLocationShare(FriendLocationShareRequest(share))

    suspend fun updateFriendFavorite(friendshipId: Int, favorite: Boolean): FriendshipDto =
        api.updateFriendFavorite(friendshipId, FriendFavoriteRequest(favorite))

    suspend fun updateLocation(lat: Double, lon: Double): LocationDto =
        api.updateLocation(LocationUpdate(lat, lon))

    suspend fun sendSos(lat: Double, lon: Double): SosResultDto =
        api.sendSos(LocationUpdate(lat, lon))

    suspend fun myLocation(): LocationDto = api.myLocation()

    suspend fun friendsLocations(): List<LocationDto> = api.friendsLocations()

    /**
     * userId defaults to null and hours to 24; both are passed to the API as given.
     */
    suspend fun locationHistory(userId: Int? = null, hours: Int = 24): LocationHistoryDto =
        api.locationHistory(userId, hours)

    suspend fun listGeofences(): List<GeofenceDto> = api.listGeofences()

    suspend fun createGeofence(
        name: String,
        targetUserId: Int,
        lat: Double,
        lon: Double,
        radiusMeters: Int,
        notifyOnEnter: Boolean = true,
        notifyOnExit: Boolean = true,
    ): GeofenceDto = api.createGeofence(
        GeofenceCreateRequest(name, targetUserId, lat, lon, radiusMeters, notifyOnEnter, notifyOnExit)
    )

    /**
     * Only non-null fields reach the JSON body, so updateGeofence(5, radiusMeters = 200) sends
     * just the radius for geofence 5.
     */
    suspend fun updateGeofence(
        geofenceId: Int,
        name: String? = null,
        radiusMeters: Int? = null,
        notifyOnEnter: Boolean? = null,
        notifyOnExit: Boolean? = null,
    ): GeofenceDto = api.updateGeofence(
        geofenceId,
        GeofenceUpdateRequest(name, radiusMeters, notifyOnEnter, notifyOnExit),
    )

    suspend fun deleteGeofence(geofenceId: Int) {
        api.deleteGeofence(geofenceId)
    }

    /**
     * The scope string defaults to "upcoming" and is forwarded unchanged.
     */
    suspend fun listEvents(scope: String = "upcoming"): List<EventDto> = api.listEvents(scope)

    suspend fun getEvent(eventId: Int): EventDto = api.getEvent(eventId)

    suspend fun createEvent(
        title: String,
        description: String,
        startsAtIso: String,
        endsAtIso: String,
        latitude: Double,
        longitude: Double,
        placeLabel: String,
        inviteeIds: List<Int>,
    ): EventDto = api.createEvent(
        EventCreateRequest(title, description, startsAtIso, endsAtIso, latitude, longitude, placeLabel, inviteeIds),
    )

    suspend fun updateEvent(eventId: Int, body: EventUpdateRequest): EventDto = api.updateEvent(eventId, body)

    suspend fun cancelEvent(eventId: Int): EventDto = api.cancelEvent(eventId)

    suspend fun setEventRsvp(eventId: Int, status: String): EventDto =
        api.setEventRsvp(eventId, EventRsvpRequest(status))

    suspend fun addEventMembers(eventId: Int, inviteeIds: List<Int>): EventDto =
        api.addEventMembers(eventId, EventAddMembersRequest(inviteeIds))

    suspend fun listChats(): List<ChatListItemDto> = api.listChats()

    suspend fun createOrGetDirectChat(userId: Int): ChatListItemDto =
        api.createOrGetDirectChat(CreateDirectChatRequest(userId))

    suspend fun createGroupChat(title: String, memberIds: List<Int>): ChatListItemDto =
        api.createGroupChat(CreateGroupChatRequest(title, memberIds))

    /**
     * beforeId and limit are passed straight through for paging; limit defaults to 50 per call.
     */
    suspend fun getChatMessages(chatId: Int, beforeId: Int? = null, limit: Int = 50): List<ChatMessageDto> =
        api.getChatMessages(chatId, beforeId, limit)

    suspend fun getChatMedia(
        chatId: Int,
        kind: String? = null,
        beforeId: Int? = null,
        limit: Int = 50,
    ): List<ChatMessageDto> = api.getChatMedia(chatId, kind, beforeId, limit)

    suspend fun searchChatMessages(query: String, beforeId: Int? = null, limit: Int = 50): List<MessageSearchHitDto> =
        api.searchChatMessages(query, beforeId, limit)

    suspend fun uploadChatAttachment(chatId: Int, file: MultipartBody.Part): ChatAttachmentDto =
        api.uploadChatAttachment(chatId, file)

    suspend fun addChatMembers(chatId: Int, memberIds: List<Int>): ChatListItemDto =
        api.addChatMembers(chatId, AddChatMembersRequest(memberIds))

    /**
     * Both the single attachmentUrl and the attachmentUrls list are forwarded as given; any that
     * are null are left out of the body.
     */
    suspend fun scheduleChatMessage(
        chatId: Int,
        text: String,
        sendAtIso: String,
        replyToMessageId: Int? = null,
        attachmentUrl: String? = null,
        attachmentUrls: List<String>? = null,
        clientNonce: String? = null,
    ): ScheduledMessageDto =
        api.scheduleChatMessage(
            chatId,
            ScheduleMessageRequest(text, sendAtIso, replyToMessageId, attachmentUrl, attachmentUrls, clientNonce),
        )

    suspend fun listScheduledMessages(chatId: Int): List<ScheduledMessageDto> =
        api.listScheduledMessages(chatId)

    /**
     * The response body is ignored; a failure surfaces only as a thrown exception.
     */
    suspend fun cancelScheduledMessage(chatId: Int, scheduledId: Int) {
        api.cancelScheduledMessage(chatId, scheduledId)
    }

    suspend fun transcribeVoiceMessage(chatId: Int, messageId: Int, text: String): ChatMessageDto =
        api.transcribeVoiceMessage(chatId, messageId, SaveVoiceTranscriptionRequest(text))

    suspend fun sendFeedback(text: String, contact: String): FeedbackResponse =
        api.sendFeedback(FeedbackRequest(text, contact))

    fun chatHubUrl(): String = BuildConfig.API_BASE_URL.trimEnd('/') + "/hubs/chat"
}
