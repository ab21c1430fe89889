/*
 * Stand-in for the app's backend (see README): a small working replacement of the REST API that
 * data/ZalriRioApi.kt declares, with the SignalR chat hub (StubHub) at /hubs/chat and uploaded files
 * served back at the URLs it returns. OkHttp's MockWebServer does the HTTP and WebSocket transport;
 * the state and its rules are in StubStore.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zalririo.app.data.*
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.net.ServerSocket
import javax.net.ServerSocketFactory
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class StubBackend {
    @Volatile
    var store = StubStore()
        private set
    private val gson = Gson()
    private var server = MockWebServer()
    val hub = StubHub(this)
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-scheduler").apply { isDaemon = true } }

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    private fun serve(port: Int) {
        // The address is taken again after goOffline, so it may be reused at once.
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = ServerSocket().apply {
                reuseAddress = true
                // Connections that the app's clients still hold keep the old address busy.
                setOption(java.net.StandardSocketOptions.SO_REUSEPORT, true)
            }
            override fun createServerSocket(port: Int) = ServerSocket(port)
            override fun createServerSocket(port: Int, backlog: Int) = ServerSocket(port, backlog)
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = ServerSocket(port, backlog, address)
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    var online = true
        private set
    private var offlinePort = 0

    /** Stops answering, as a server that the network cannot reach; the state stays. */
    fun goOffline() {
        offlinePort = server.port
        hub.closeAll()
        server.shutdown()
        online = false
    }

    /** Answers again at the same address. */
    fun goOnline() {
        server = MockWebServer()
        serve(offlinePort)
        online = true
    }

    fun start(): StubBackend {
        serve(0)
        scheduler.scheduleWithFixedDelay({ deliverScheduled() }, 200, 200, TimeUnit.MILLISECONDS)
        // The hub is pinged every 10 seconds here, while the SignalR server library's default
        // keep-alive interval is 15 seconds.
        scheduler.scheduleWithFixedDelay({ hub.ping() }, 10, 10, TimeUnit.SECONDS)
        return this
    }

    /** Forgets every account and connection, for the next test. */
    fun reset() {
        hub.closeAll()
        store = StubStore()
    }

    fun stop() {
        scheduler.shutdownNow()
        hub.closeAll()
        server.shutdown()
    }

    /** Runs [block] on the state under the lock that every request takes. */
    fun <T> locked(block: StubStore.() -> T): T = store.let { synchronized(it) { it.block() } }

    private fun deliverScheduled() {
        val due = locked { dueScheduled() }
        due.forEach { hub.broadcastMessage("ReceiveMessage", it) }
    }

    private fun json(status: Int, body: Any?) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun error(status: Int, detail: String) = json(status, mapOf("detail" to detail))

    private fun handle(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl!!
        val path = url.encodedPath.trimEnd('/')
        when {
            path.startsWith("/hubs/chat") -> hub.handle(request, path)
            path.startsWith("/uploads/") -> locked { uploads[path] }?.let {
                MockResponse().setHeader("Content-Type", it.contentType).setBody(Buffer().write(it.bytes))
            } ?: error(404, "Not found")
            else -> {
                val result = locked { route(request, request.method!!, path, url.queryParameterNames.associateWith { url.queryParameter(it) }) }
                if (result is MockResponse) result else json(200, result)
            }
        }
    } catch (e: ApiError) {
        error(e.status, e.detail)
    } catch (e: Exception) {
        e.printStackTrace()
        error(500, "Internal error")
    }

    private inline fun <reified T> body(request: RecordedRequest): T =
        gson.fromJson(request.body.clone().readUtf8(), T::class.java) ?: throw ApiError(422, "Body is required")

    private fun form(request: RecordedRequest): Map<String, String> = request.body.clone().readUtf8().split('&')
        .filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Stores the first file of a multipart body and returns its URL. */
    private fun StubStore.upload(request: RecordedRequest, folder: String, empty: String, maxBytes: Int, tooLarge: String): String {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?: throw ApiError(422, "Multipart body is required")
        MultipartReader(request.body.clone(), boundary).use { reader ->
            val part = reader.nextPart() ?: throw ApiError(400, empty)
            val name = part.headers["Content-Disposition"]?.substringAfter("filename=\"", "")?.substringBefore('"').orEmpty()
            val bytes = part.body.readByteArray()
            if (bytes.isEmpty()) throw ApiError(400, empty)
            if (bytes.size > maxBytes) throw ApiError(413, tooLarge)
            val ext = name.substringAfterLast('.', "jpg").lowercase()
            val url = "/uploads/$folder/${UUID.randomUUID()}.$ext"
            uploads[url] = StubStore.Upload(bytes, part.headers["Content-Type"] ?: "application/octet-stream")
            return url
        }
    }

    private fun StubStore.route(request: RecordedRequest, method: String, path: String, query: Map<String, String?>): Any? {
        val parts = path.trim('/').split('/')
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        fun me() = userFor(token)
        fun int(i: Int) = parts[i].toIntOrNull() ?: throw ApiError(404, "Not found")
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val beforeId = query["before_id"]?.toIntOrNull()
        return when ("$method ${parts.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }}") {
            "GET app/version" -> publishedVersion ?: throw ApiError(404, "No published version")
            "POST auth/login" -> form(request).let { login(it["username"].orEmpty(), it["password"].orEmpty()) }
            "POST auth/register" -> register(body(request))
            "POST auth/password-reset/request" -> requestPasswordReset(body(request))
            "POST auth/password-reset/confirm" -> confirmPasswordReset(body(request))
            "GET profile/me" -> dto(me())
            "GET profile/invite" -> invite(me())
            "PUT profile" -> updateProfile(me(), body(request))
            "PUT profile/password" -> changePassword(me(), body(request))
            "PUT profile/status" -> me().let { it.status = body<UserStatusUpdateRequest>(request).status?.takeIf { s -> s.isNotBlank() }; dto(it) }
            "PUT profile/location-sharing" -> updateLocationSharing(me(), body(request))
            "PUT profile/fcm-token" -> me().let {
                it.fcmToken = body<FcmTokenRequest>(request).token?.takeIf { t -> t.isNotBlank() }
                    ?: throw ApiError(400, "Token is required")
            }
            "DELETE profile/fcm-token" -> me().let { it.fcmToken = null }
            "POST profile/avatar" -> me().let {
                it.avatarUrl = upload(request, "avatars", "Avatar file is empty", 5_000_000, "Avatar file is too large")
                dto(it)
            }
            "GET profile/export" -> export(me())
            "POST profile/telegram/link" -> linkTelegram(me(), body<TelegramLinkRequest>(request).telegram_username)
            "DELETE profile/telegram" -> me().let { it.telegram = null; dto(it) }
            "POST profile/delete" -> deleteAccount(me(), body<DeleteAccountRequest>(request).password)
            "PUT location" -> updateLocation(me(), body(request))
            "POST location/sos" -> sos(me(), body(request))
            "GET location/me" -> me().let { u -> locations[u.id]?.let { dto(u, it) } ?: throw ApiError(404, "Location not set") }
            "GET location/friends" -> friendsLocations(me())
            "GET location/history" -> history(me(), query["user_id"]?.toIntOrNull(), query["hours"]?.toIntOrNull() ?: 24)
            "GET friends" -> me().let { u -> friendships.values.filter { it.has(u.id) }.map { dto(it, u.id) } }
            "POST friends/request" -> requestFriend(me(), body<FriendRequest>(request).username)
            "POST friends/request-by-invite" -> requestFriendByInvite(me(), body<FriendRequestByInvite>(request).invite_code)
            "POST friends/request-by-telegram" -> requestFriendByTelegram(me(), body<FriendRequestByTelegram>(request).telegram_username)
            "POST friends/#/accept" -> accept(me(), int(1))
            "PUT friends/#/location-share" -> me().let { u ->
                friendship(u, int(1)).also { it.shares[u.id] = body<FriendLocationShareRequest>(request).share }.let { dto(it, u.id) }
            }
            "PUT friends/location-share/bulk" -> me().let { u ->
                val share = body<FriendLocationShareRequest>(request).share
                friendships.values.filter { it.has(u.id) && it.accepted }.map { it.shares[u.id] = share; dto(it, u.id) }
            }
            "PUT friends/#/favorite" -> me().let { u ->
                friendship(u, int(1)).also { it.favorite[u.id] = body<FriendFavoriteRequest>(request).favorite }.let { dto(it, u.id) }
            }
            "DELETE friends/#" -> friendships.remove(friendship(me(), int(1)).id).let { Unit }
            "GET geofences" -> me().let { u -> geofences.values.filter { it.ownerId == u.id }.map { dto(it) } }
            "POST geofences" -> createGeofence(me(), body(request))
            "PUT geofences/#" -> updateGeofence(me(), int(1), body(request))
            "DELETE geofences/#" -> geofences.remove(geofence(me(), int(1)).id).let { Unit }
            "GET events" -> listEvents(me(), query["scope"] ?: "upcoming")
            "POST events" -> createEvent(me(), body(request))
            "GET events/#" -> me().let { dto(event(it, int(1)), it.id) }
            "PUT events/#" -> updateEvent(me(), int(1), body(request))
            "POST events/#/members" -> addEventMembers(me(), int(1), body<EventAddMembersRequest>(request).invitee_ids)
            "PUT events/#/rsvp" -> rsvp(me(), int(1), body<EventRsvpRequest>(request).status)
            "POST events/#/cancel" -> cancelEvent(me(), int(1))
            "POST feedback" -> me().let { u ->
                val feedbackBody = body<FeedbackRequest>(request)
                if (feedbackBody.text.isBlank()) throw ApiError(400, "Feedback text is required")
                if (feedbackBody.text.length > 4000) throw ApiError(400, "Feedback text is too long")
                feedback += u.id to feedbackBody
                FeedbackResponse(feedback.size, "Спасибо! Сообщение отправлено")
            }
            "GET chats" -> me().let { u ->
                chats.values.filter { u.id in it.memberIds }.map { dto(it, u.id) }
                    .sortedByDescending { it.last_message?.id ?: 0 }
            }
            "POST chats/direct" -> directChat(me(), body<CreateDirectChatRequest>(request).user_id)
            "POST chats/group" -> groupChat(me(), body(request))
            "POST chats/#/members" -> me().let { dto(addChatMembers(it, int(1), body<AddChatMembersRequest>(request).member_ids), it.id) }
            "GET chats/#/messages" -> me().let { u -> page(chatMessages(chat(u, int(1))), beforeId, limit).map { dto(it, u.id) } }
            "POST chats/#/messages/#/transcribe" -> me().let { u ->
                val message = message(u, int(3)).takeIf { it.chatId == int(1) && it.type == "voice" }
                    ?: throw ApiError(404, "Message not found")
                message.transcription = VoiceTranscriptionDto(body<SaveVoiceTranscriptionRequest>(request).text, "completed",
                    "ru", now().toString())
                hub.broadcastMessage("MessageUpdated", message)
                dto(message, u.id)
            }
            "GET chats/#/media" -> media(me(), int(1), query["kind"], beforeId, limit)
            "GET chats/messages/search" -> search(me(), query["q"].orEmpty(), beforeId, limit)
            "POST chats/#/scheduled-messages" -> schedule(me(), int(1), body(request))
            "GET chats/#/scheduled-messages" -> me().let { u ->
                val chat = chat(u, int(1))
                scheduled.values.filter { it.chatId == chat.id && it.senderId == u.id && it.status == "pending" }.map { dto(it) }
            }
            "DELETE chats/#/scheduled-messages/#" -> cancelScheduled(me(), int(1), int(3))
            "POST chats/#/attachments" -> me().let { u ->
                chat(u, int(1))
                val video = request.body.clone().readUtf8().contains("Content-Type: video/")
                ChatAttachmentDto(
                    if (video) upload(request, "chat", "Attachment file is empty", 25_000_000, "Video attachment is too large")
                    else upload(request, "chat", "Attachment file is empty", 10_000_000, "Attachment file is too large"),
                )
            }
            else -> throw ApiError(404, "Not found")
        }.let { if (it == Unit) MockResponse().setResponseCode(204) else it }
    }

    fun parse(text: String) = JsonParser.parseString(text)

    companion object {
        /** One backend for the process, with the app's API setting pointed at it. */
        val shared: StubBackend by lazy {
            StubBackend().start().also { System.setProperty("zalririo.apiBaseUrl", it.baseUrl) }
        }
    }
}
