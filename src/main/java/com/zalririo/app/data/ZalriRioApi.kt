/*
 * Declares the HTTP contract from which Retrofit builds a client for the backend's auth, profile,
 * location, friends, chat, event, geofence, feedback and account endpoints. Every method is a
 * suspend function, so it must be called from a coroutine. Retrofit resolves each relative path
 * against the base URL of the Retrofit instance that creates the client. It sends the annotated
 * body, form fields, multipart parts, path and query values, and converts the response body into
 * the declared return type. Non-2xx responses surface as thrown exceptions, and methods with no
 * return type discard any body.
 */
package com.zalririo.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ZalriRioApi {
    @FormUrlEncoded
    @POST("auth/login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
    ): TokenDto

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): UserDto

    /**
     * The request and confirm steps of password reset both decode into the same
     * PasswordResetResponse type.
     */
    @POST("auth/password-reset/request")
    suspend fun requestPasswordReset(@Body body: PasswordResetRequest): PasswordResetResponse

    @POST("auth/password-reset/confirm")
    suspend fun confirmPasswordReset(@Body body: PasswordResetConfirmRequest): PasswordResetResponse

    @GET("profile/me")
    suspend fun getProfile(): UserDto

    @GET("profile/invite")
    suspend fun getInvite(): InviteInfoDto

    @PUT("profile")
    suspend fun updateProfile(@Body body: ProfileUpdateRequest): ProfileUpdateResponse

    /**
     * Returns nothing, so a completed call without an exception is the only sign of success.
     */
    @PUT("profile/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest)

    @PUT("profile/status")
    suspend fun updateStatus(@Body body: UserStatusUpdateRequest): UserDto

    @PUT("profile/location-sharing")
    suspend fun updateLocationSharing(@Body body: LocationSharingUpdateRequest): UserDto

    /**
     * The FCM token is set with PUT and cleared with DELETE on the same path; the clear call sends
     * no body.
     */
    @PUT("profile/fcm-token")
    suspend fun updateFcmToken(@Body body: FcmTokenRequest)

    @DELETE("profile/fcm-token")
    suspend fun clearFcmToken()

    /**
     * The part is passed without a name in the annotation, so the MultipartBody.Part itself must
     * carry its form field name and content type.
     */
    @Multipart
    @POST("profile/avatar")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): UserDto

    @PUT("location")
    suspend fun updateLocation(@Body body: LocationUpdate): LocationDto

    /**
     * SOS takes the same LocationUpdate body as a plain update but returns an SosResultDto instead
     * of a LocationDto.
     */
    @POST("location/sos")
    suspend fun sendSos(@Body body: LocationUpdate): SosResultDto

    @GET("location/me")
    suspend fun myLocation(): LocationDto

    @GET("location/friends")
    suspend fun friendsLocations(): List<LocationDto>

    /**
     * Retrofit omits a null query value, so the default call requests location/history?hours=24.
     * Passing a user id and hours, for example 7 and 48, requests
     * location/history?user_id=7&hours=48.
     */
    @GET("location/history")
    suspend fun locationHistory(
        @Query("user_id") userId: Int? = null,
        @Query("hours") hours: Int = 24,
    ): LocationHistoryDto

    @POST("friends/request")
    suspend fun requestFriend(@Body body: FriendRequest): FriendshipDto

    @POST("friends/request-by-invite")
    suspend fun requestFriendByInvite(@Body body: FriendRequestByInvite): FriendshipDto

    @POST("friends/request-by-telegram")
    suspend fun requestFriendByTelegram(@Body body: FriendRequestByTelegram): FriendshipDto

    @POST("friends/{friendshipId}/accept")
    suspend fun acceptFriend(@Path("friendshipId") friendshipId: Int): FriendshipDto

    @PUT("friends/{friendshipId}/location-share")
    suspend fun updateFriendLocationShare(
        @Path("friendshipId") friendshipId: Int,
        @Body body: FriendLocationShareRequest,
    ): FriendshipDto

    /**
     * Uses the same body type as the per-friendship call but has no path id, and it decodes a list
     * of friendships instead of one.
     */
    @PUT("friends/location-share/bulk")
    suspend fun bulkUpdateFriendLocationShare(
        @Body body: FriendLocationShareRequest,
    ): List<FriendshipDto>

    @PUT("friends/{friendshipId}/favorite")
    suspend fun updateFriendFavorite(
        @Path("friendshipId") friendshipId: Int,
        @Body body: FriendFavoriteRequest,
    ): FriendshipDto

    /**
     * Returns nothing; the call only signals success by not throwing.
     */
    @DELETE("friends/{friendshipId}")
    suspend fun removeFriend(@Path("friendshipId") friendshipId: Int)

    @GET("friends")
    suspend fun listFriends(): List<FriendshipDto>

    @GET("chats")
    suspend fun listChats(): List<ChatListItemDto>

    @POST("chats/direct")
    suspend fun createOrGetDirectChat(@Body body: CreateDirectChatRequest): ChatListItemDto

    @POST("chats/group")
    suspend fun createGroupChat(@Body body: CreateGroupChatRequest): ChatListItemDto

    @POST("chats/{chatId}/members")
    suspend fun addChatMembers(
        @Path("chatId") chatId: Int,
        @Body body: AddChatMembersRequest,
    ): ChatListItemDto

    /**
     * beforeId is dropped from the URL when null, and limit is always sent. For example,
     * getChatMessages(3, beforeId = 120) requests chats/3/messages?before_id=120&limit=50.
     */
    @GET("chats/{chatId}/messages")
    suspend fun getChatMessages(
        @Path("chatId") chatId: Int,
        @Query("before_id") beforeId: Int? = null,
        @Query("limit") limit: Int = 50,
    ): List<ChatMessageDto>

    @POST("chats/{chatId}/messages/{messageId}/transcribe")
    suspend fun transcribeVoiceMessage(
        @Path("chatId") chatId: Int,
        @Path("messageId") messageId: Int,
        @Body body: SaveVoiceTranscriptionRequest,
    ): ChatMessageDto

    /**
     * Same paging parameters as the message list; kind is added only when non-null.
     */
    @GET("chats/{chatId}/media")
    suspend fun getChatMedia(
        @Path("chatId") chatId: Int,
        @Query("kind") kind: String? = null,
        @Query("before_id") beforeId: Int? = null,
        @Query("limit") limit: Int = 50,
    ): List<ChatMessageDto>

    /**
     * q is required and is URL-encoded by Retrofit. The results are search hits rather than chat
     * messages.
     */
    @GET("chats/messages/search")
    suspend fun searchChatMessages(
        @Query("q") query: String,
        @Query("before_id") beforeId: Int? = null,
        @Query("limit") limit: Int = 50,
    ): List<MessageSearchHitDto>

    /**
     * Scheduled messages share one path: POST creates one, GET lists them for the chat, and DELETE
     * with a scheduled id cancels one.
     */
    @POST("chats/{chatId}/scheduled-messages")
    suspend fun scheduleChatMessage(
        @Path("chatId") chatId: Int,
        @Body body: ScheduleMessageRequest,
    ): ScheduledMessageDto

    @GET("chats/{chatId}/scheduled-messages")
    suspend fun listScheduledMessages(@Path("chatId") chatId: Int): List<ScheduledMessageDto>

    @DELETE("chats/{chatId}/scheduled-messages/{scheduledId}")
    suspend fun cancelScheduledMessage(
        @Path("chatId") chatId: Int,
        @Path("scheduledId") scheduledId: Int,
    )

    /**
     * Like the avatar upload, the part must carry its own name; the response describes the stored
     * attachment.
     */
    @Multipart
    @POST("chats/{chatId}/attachments")
    suspend fun uploadChatAttachment(
        @Path("chatId") chatId: Int,
        @Part file: MultipartBody.Part,
    ): ChatAttachmentDto

    @POST("events")
    suspend fun createEvent(@Body body: EventCreateRequest): EventDto

    @GET("events/{eventId}")
    suspend fun getEvent(@Path("eventId") eventId: Int): EventDto

    @PUT("events/{eventId}")
    suspend fun updateEvent(@Path("eventId") eventId: Int, @Body body: EventUpdateRequest): EventDto

    /**
     * The scope parameter is sent as "upcoming" unless the caller passes another string.
     */
    @GET("events")
    suspend fun listEvents(@Query("scope") scope: String = "upcoming"): List<EventDto>

    @POST("events/{eventId}/members")
    suspend fun addEventMembers(
        @Path("eventId") eventId: Int,
        @Body body: EventAddMembersRequest,
    ): EventDto

    @PUT("events/{eventId}/rsvp")
    suspend fun setEventRsvp(
        @Path("eventId") eventId: Int,
        @Body body: EventRsvpRequest,
    ): EventDto

    /**
     * Cancelling is a POST that returns the updated event, unlike deleteGeofence, which returns
     * nothing.
     */
    @POST("events/{eventId}/cancel")
    suspend fun cancelEvent(@Path("eventId") eventId: Int): EventDto

    @GET("geofences")
    suspend fun listGeofences(): List<GeofenceDto>

    @POST("geofences")
    suspend fun createGeofence(@Body body: GeofenceCreateRequest): GeofenceDto

    @PUT("geofences/{geofenceId}")
    suspend fun updateGeofence(
        @Path("geofenceId") geofenceId: Int,
        @Body body: GeofenceUpdateRequest,
    ): GeofenceDto

    @DELETE("geofences/{geofenceId}")
    suspend fun deleteGeofence(@Path("geofenceId") geofenceId: Int)

    @POST("feedback")
    suspend fun sendFeedback(@Body body: FeedbackRequest): FeedbackResponse

    @GET("profile/export")
    suspend fun exportMyData(): AccountExportDto

    @POST("profile/telegram/link")
    suspend fun linkTelegram(@Body body: TelegramLinkRequest): UserDto

    @DELETE("profile/telegram")
    suspend fun unlinkTelegram(): UserDto

    /**
     * Account deletion is a POST with a request body and no result.
     */
    @POST("profile/delete")
    suspend fun deleteAccount(@Body body: DeleteAccountRequest)
}
