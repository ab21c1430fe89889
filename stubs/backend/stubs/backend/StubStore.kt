/*
 * Stand-in for the app's backend (see README): the in-memory state of the replacement server and
 * its rules. The REST side is StubBackend, the SignalR chat hub is StubHub; both call in here under
 * one lock. Responses are the app's own data classes, so the JSON carries their field names.
 */
package stubs.backend

import com.zalririo.app.data.*
import java.time.Duration
import java.time.Instant
import java.util.UUID

/** An error as the real server reports it: a status code and a `detail` text. */
class ApiError(val status: Int, val detail: String) : RuntimeException(detail)

class StubStore {
    class User(
        val id: Int,
        var username: String,
        var password: String,
        var displayName: String,
        val createdAt: Instant,
        val inviteCode: String,
    ) {
        var avatarUrl: String? = null
        var telegram: String? = null
        var sharingEnabled = true
        var pausedUntil: Instant? = null
        var autoShareInterval = 0
        var status: String? = null
        var lastSeenAt: Instant? = null
        var fcmToken: String? = null
        var lastExportAt: Instant? = null
    }

    class Friendship(val id: Int, val requesterId: Int, val addresseeId: Int, val createdAt: Instant) {
        var accepted = false
        val shares = mutableMapOf(requesterId to true, addresseeId to true)
        val favorite = mutableMapOf(requesterId to false, addresseeId to false)
        fun other(userId: Int) = if (userId == requesterId) addresseeId else requesterId
        fun has(userId: Int) = userId == requesterId || userId == addresseeId
    }

    class Point(val latitude: Double, val longitude: Double, val at: Instant)

    class Geofence(
        val id: Int, val ownerId: Int, var name: String, val targetUserId: Int,
        val latitude: Double, val longitude: Double, var radius: Int,
        var onEnter: Boolean, var onExit: Boolean, val createdAt: Instant,
    ) {
        var inside: Boolean? = null
    }

    class Member(val role: String, var rsvp: String, val invitedAt: Instant) {
        var respondedAt: Instant? = null
    }

    class Event(val id: Int, val creatorId: Int, val createdAt: Instant) {
        var title = ""
        var description: String? = null
        var startsAt: Instant = createdAt
        var endsAt: Instant? = null
        var latitude = 0.0
        var longitude = 0.0
        var placeLabel: String? = null
        var cancelled = false
        val members = linkedMapOf<Int, Member>()
    }

    class Chat(val id: Int, val type: String, var title: String, val memberIds: MutableSet<Int>) {
        var pinnedMessageId: Int? = null
        val lastRead = mutableMapOf<Int, Int>()
    }

    class Poll(val question: String, val options: List<Pair<Int, String>>, val multiple: Boolean) {
        val votes = mutableMapOf<Int, List<Int>>()
    }

    class Message(val id: Int, val chatId: Int, val senderId: Int, var text: String, val createdAt: Instant) {
        var type = "text"
        var attachmentUrl: String? = null
        var attachmentUrls: List<String>? = null
        var replyToId: Int? = null
        var poll: Poll? = null
        val reactions = mutableListOf<MessageReactionDto>()
        var editedAt: Instant? = null
        var deletedAt: Instant? = null
        var clientNonce: String? = null
        var forwardedFrom: MessageForwardPreviewDto? = null
        var transcription: VoiceTranscriptionDto? = null
        val deliveredAt = mutableMapOf<Int, Instant>()
        val readAt = mutableMapOf<Int, Instant>()
    }

    class Scheduled(
        val id: Int, val chatId: Int, val senderId: Int, val request: ScheduleMessageRequest,
        val sendAt: Instant, val createdAt: Instant,
    ) {
        var status = "pending"
    }

    /** A push the real server would send through Firebase, kept for the tests to read. */
    data class Push(val userId: Int, val data: Map<String, String>)

    class Upload(val bytes: ByteArray, val contentType: String)

    private var nextId = 1
    private fun id() = nextId++

    /** Moved forward by tests to reach scheduled times; starts at the real time. */
    var clockOffset: Duration = Duration.ZERO
    fun now(): Instant = Instant.now().plus(clockOffset)

    val users = linkedMapOf<Int, User>()
    private val tokens = mutableMapOf<String, Pair<Int, String>>()
    val friendships = linkedMapOf<Int, Friendship>()
    val locations = mutableMapOf<Int, Point>()
    private val history = mutableMapOf<Int, MutableList<Point>>()
    val geofences = linkedMapOf<Int, Geofence>()
    val events = linkedMapOf<Int, Event>()
    val chats = linkedMapOf<Int, Chat>()
    val messages = linkedMapOf<Int, Message>()
    val scheduled = linkedMapOf<Int, Scheduled>()
    val uploads = mutableMapOf<String, Upload>()
    val feedback = mutableListOf<Pair<Int, FeedbackRequest>>()
    val pushes = mutableListOf<Push>()
    /** Password reset codes by username: the real server sends them by Telegram. */
    val resetCodes = mutableMapOf<String, String>()
    /** The newest published build, served at /app/version when set. */
    var publishedVersion: Map<String, Any?>? = null

    // ----- auth -----

    fun userFor(token: String?): User {
        val (userId, username) = tokens[token] ?: throw ApiError(401, "Unauthorized")
        val user = users[userId]?.takeIf { it.username == username } ?: throw ApiError(401, "Unauthorized")
        user.lastSeenAt = now()
        return user
    }

    private fun issueToken(user: User): String =
        UUID.randomUUID().toString().also { tokens[it] = user.id to user.username }

    private fun byUsername(username: String) = users.values.firstOrNull { it.username.equals(username.trim(), true) }

    private fun checkPassword(password: String) {
        if (password.length < 6) throw ApiError(400, "Password must be at least 6 characters")
    }

    fun register(body: RegisterRequest): UserDto {
        val username = body.username.trim()
        if (username.isEmpty()) throw ApiError(400, "Username is required")
        checkPassword(body.password)
        if (byUsername(username) != null) throw ApiError(409, "Username already taken")
        val user = User(id(), username, body.password, body.display_name.trim().ifEmpty { username }, now(),
            UUID.randomUUID().toString().take(8))
        users[user.id] = user
        return dto(user)
    }

    fun login(username: String, password: String): TokenDto {
        val user = byUsername(username)?.takeIf { it.password == password } ?: throw ApiError(401, "Invalid credentials")
        return TokenDto(issueToken(user))
    }

    private fun normalizeTelegram(name: String) = name.trim().removePrefix("@").lowercase()

    fun requestPasswordReset(body: PasswordResetRequest): PasswordResetResponse {
        val user = byUsername(body.username) ?: throw ApiError(404, "User not found")
        val telegram = user.telegram ?: throw ApiError(400, "Telegram is not linked to this account")
        if (telegram != normalizeTelegram(body.telegram_username)) {
            throw ApiError(400, "Telegram username does not match account")
        }
        val code = (100000..999999).random().toString()
        resetCodes[user.username] = code
        println("[stub backend] password reset code for ${user.username}: $code")
        return PasswordResetResponse("Код отправлен в Telegram")
    }

    fun confirmPasswordReset(body: PasswordResetConfirmRequest): PasswordResetResponse {
        if (!body.code.matches(Regex("\\d{6}"))) throw ApiError(400, "Reset code is invalid")
        val user = byUsername(body.username) ?: throw ApiError(404, "User not found")
        if (user.telegram != normalizeTelegram(body.telegram_username) || resetCodes[user.username] != body.code) {
            throw ApiError(400, "Reset code is invalid or expired")
        }
        checkPassword(body.new_password)
        user.password = body.new_password
        resetCodes.remove(user.username)
        return PasswordResetResponse("Пароль изменён")
    }

    // ----- profile -----

    fun invite(user: User): InviteInfoDto {
        val url = "https://app.example/i/${user.inviteCode}"
        val text = "Добавь меня в ZalriRio: $url"
        return InviteInfoDto(text, "https://t.me/share/url?url=" + java.net.URLEncoder.encode(url, "UTF-8"),
            user.inviteCode, url)
    }

    fun updateProfile(user: User, body: ProfileUpdateRequest): ProfileUpdateResponse {
        val newName = body.username?.trim()
        var token: String? = null
        if (newName != null && newName != user.username) {
            if (newName.isEmpty()) throw ApiError(400, "Username is required")
            if (byUsername(newName)?.let { it.id != user.id } == true) throw ApiError(409, "Username already taken")
            user.username = newName
            token = issueToken(user)
        }
        user.displayName = body.display_name.trim().ifEmpty { user.username }
        body.status?.let { user.status = it }
        return ProfileUpdateResponse(dto(user), token)
    }

    fun changePassword(user: User, body: ChangePasswordRequest) {
        if (body.current_password != user.password) throw ApiError(400, "Current password is incorrect")
        checkPassword(body.new_password)
        user.password = body.new_password
    }

    fun updateLocationSharing(user: User, body: LocationSharingUpdateRequest): UserDto {
        body.auto_share_interval_minutes?.let {
            if (it !in listOf(0, 20, 60, 300, 900, 1800, 3600)) {
                throw ApiError(400, "Interval must be 0, 20, 60, 300, 900, 1800 or 3600 seconds")
            }
            user.autoShareInterval = it
        }
        user.sharingEnabled = body.enabled
        user.pausedUntil = body.pause_for_hours?.takeIf { it > 0 }?.let { now().plus(Duration.ofHours(it.toLong())) }
        return dto(user)
    }

    fun linkTelegram(user: User, name: String): UserDto {
        val telegram = normalizeTelegram(name)
        if (!telegram.matches(Regex("[a-z0-9_]{5,32}"))) throw ApiError(400, "Telegram username is invalid")
        if (users.values.any { it.id != user.id && it.telegram == telegram }) {
            throw ApiError(409, "Telegram account already linked")
        }
        user.telegram = telegram
        return dto(user)
    }

    fun export(user: User): AccountExportDto {
        val last = user.lastExportAt
        if (last != null && Duration.between(last, now()) < Duration.ofDays(1)) {
            throw ApiError(429, "Data export rate limit exceeded")
        }
        user.lastExportAt = now()
        return AccountExportDto(
            exported_at = now().toString(),
            profile = AccountExportProfileDto(user.id, user.username, user.displayName, user.telegram,
                user.sharingEnabled, user.autoShareInterval, user.createdAt.toString(), user.lastSeenAt?.toString()),
            location = locations[user.id]?.let { AccountExportLocationDto(it.latitude, it.longitude, it.at.toString()) },
            friends = friendships.values.filter { it.has(user.id) }.map { f ->
                val other = users.getValue(f.other(user.id))
                AccountExportFriendshipDto(f.id, if (f.accepted) "accepted" else "pending", other.username,
                    other.displayName, f.shares.getValue(user.id), f.shares.getValue(other.id), f.createdAt.toString())
            },
            messages_sent = messages.values.filter { it.senderId == user.id }.map { m ->
                AccountExportMessageDto(m.id, m.chatId, chats.getValue(m.chatId).type, m.text, m.createdAt.toString(),
                    m.editedAt?.toString(), m.deletedAt != null, m.deletedAt?.toString())
            },
        )
    }

    fun deleteAccount(user: User, password: String) {
        if (password != user.password) throw ApiError(400, "Current password is incorrect")
        users.remove(user.id)
        tokens.values.removeAll { it.first == user.id }
        friendships.values.removeAll { it.has(user.id) }
        locations.remove(user.id)
        chats.values.forEach { it.memberIds.remove(user.id) }
    }

    // ----- friends -----

    private fun friendshipBetween(a: Int, b: Int) = friendships.values.firstOrNull { it.has(a) && it.has(b) }

    fun acceptedFriendIds(userId: Int) =
        friendships.values.filter { it.accepted && it.has(userId) }.map { it.other(userId) }.toSet()

    private fun request(user: User, target: User, pushType: String): FriendshipDto {
        if (target.id == user.id) throw ApiError(400, "Cannot add yourself")
        if (friendshipBetween(user.id, target.id) != null) throw ApiError(409, "Friendship already exists")
        val f = Friendship(id(), user.id, target.id, now())
        friendships[f.id] = f
        push(target.id, pushType, "Заявка в друзья", "${user.displayName} хочет добавить вас в друзья",
            "friendship_id" to f.id.toString())
        return dto(f, user.id)
    }

    fun requestFriend(user: User, username: String) =
        request(user, byUsername(username) ?: throw ApiError(404, "User not found"), "friend_request")

    fun requestFriendByTelegram(user: User, telegram: String): FriendshipDto {
        val name = normalizeTelegram(telegram)
        val target = users.values.firstOrNull { it.telegram == name }
            ?: throw ApiError(404, "Telegram user not found in ZalriRio")
        return request(user, target, "friend_request")
    }

    fun requestFriendByInvite(user: User, code: String): FriendshipDto {
        if (code.isBlank()) throw ApiError(400, "Invite code is invalid")
        val target = users.values.firstOrNull { it.inviteCode == code.trim().lowercase() }
            ?: throw ApiError(404, "Invite not found")
        if (target.id != user.id && friendshipBetween(user.id, target.id) != null) {
            throw ApiError(409, "Invite already used")
        }
        return request(user, target, "invite_joined")
    }

    fun friendship(user: User, id: Int) =
        friendships[id]?.takeIf { it.has(user.id) } ?: throw ApiError(404, "Friendship not found")

    fun accept(user: User, id: Int): FriendshipDto {
        val f = friendships[id]?.takeIf { !it.accepted && it.addresseeId == user.id }
            ?: throw ApiError(404, "Request not found")
        f.accepted = true
        return dto(f, user.id)
    }

    // ----- location -----

    /** True when [viewerId] may see [ownerId]'s location right now. */
    fun sees(viewerId: Int, ownerId: Int): Boolean {
        val f = friendshipBetween(viewerId, ownerId)?.takeIf { it.accepted } ?: return false
        return f.shares.getValue(ownerId) && visibleNow(users.getValue(ownerId))
    }

    private fun visibleNow(user: User) = user.sharingEnabled && user.pausedUntil?.isAfter(now()) != true

    fun updateLocation(user: User, body: LocationUpdate): LocationDto {
        val point = Point(body.latitude, body.longitude, now())
        locations[user.id] = point
        history.getOrPut(user.id) { mutableListOf() }.add(point)
        geofences.values.filter { it.targetUserId == user.id }.forEach { checkGeofence(it, user, point) }
        return dto(user, point)
    }

    private fun checkGeofence(zone: Geofence, user: User, point: Point) {
        val inside = distanceMeters(zone.latitude, zone.longitude, point.latitude, point.longitude) <= zone.radius
        val was = zone.inside
        zone.inside = inside
        if (was == null || was == inside || !sees(zone.ownerId, user.id)) return
        if (inside && zone.onEnter || !inside && zone.onExit) {
            push(zone.ownerId, "geofence", zone.name,
                "${user.displayName} ${if (inside) "прибыл(а) в зону" else "покинул(а) зону"} «${zone.name}»",
                "geofence_id" to zone.id.toString())
        }
    }

    fun sos(user: User, body: LocationUpdate): SosResultDto {
        val location = updateLocation(user, body)
        val notified = acceptedFriendIds(user.id).filter { sees(it, user.id) }
        notified.forEach {
            push(it, "sos", "SOS от ${user.displayName}", "${user.displayName} просит о помощи",
                "from_user_id" to user.id.toString())
        }
        return SosResultDto(location, notified.size)
    }

    fun friendsLocations(user: User) = acceptedFriendIds(user.id).filter { sees(user.id, it) }
        .mapNotNull { id -> locations[id]?.let { dto(users.getValue(id), it) } }

    fun history(user: User, userId: Int?, hours: Int): LocationHistoryDto {
        val target = userId ?: user.id
        if (target != user.id && !sees(user.id, target)) throw ApiError(404, "Friendship not found")
        val since = now().minus(Duration.ofHours(hours.toLong()))
        val points = history[target].orEmpty().filter { it.at.isAfter(since) }
            .map { LocationHistoryPointDto(it.latitude, it.longitude, it.at.toString()) }
        return LocationHistoryDto(target, hours, points)
    }

    // ----- geofences -----

    fun createGeofence(user: User, body: GeofenceCreateRequest): GeofenceDto {
        checkGeofenceRules(body.name, body.radius_meters)
        if (body.target_user_id !in acceptedFriendIds(user.id)) throw ApiError(400, "Target must be an accepted friend")
        if (!sees(user.id, body.target_user_id)) throw ApiError(403, "Friend does not share location with you")
        if (geofences.values.count { it.ownerId == user.id } >= 20) throw ApiError(400, "Maximum 20 geofences per user")
        val zone = Geofence(id(), user.id, body.name.trim(), body.target_user_id, body.latitude, body.longitude,
            body.radius_meters, body.notify_on_enter, body.notify_on_exit, now())
        geofences[zone.id] = zone
        return dto(zone)
    }

    private fun checkGeofenceRules(name: String?, radius: Int?) {
        if (name != null && name.trim().length !in 1..80) throw ApiError(400, "Name must be 1–80 characters")
        if (radius != null && radius !in listOf(100, 200, 500, 1000, 2000)) {
            throw ApiError(400, "Radius must be 100, 200, 500, 1000 or 2000 meters")
        }
    }

    fun geofence(user: User, id: Int) =
        geofences[id]?.takeIf { it.ownerId == user.id } ?: throw ApiError(404, "Geofence not found")

    fun updateGeofence(user: User, id: Int, body: GeofenceUpdateRequest): GeofenceDto {
        val zone = geofence(user, id)
        checkGeofenceRules(body.name, body.radius_meters)
        body.name?.let { zone.name = it.trim() }
        body.radius_meters?.let { zone.radius = it }
        body.notify_on_enter?.let { zone.onEnter = it }
        body.notify_on_exit?.let { zone.onExit = it }
        return dto(zone)
    }

    // ----- events -----

    private fun instant(raw: String) = runCatching { Instant.parse(raw) }
        .recoverCatching { java.time.OffsetDateTime.parse(raw).toInstant() }
        .getOrElse { throw ApiError(400, "Invalid date format") }

    private fun checkInvitees(user: User, ids: List<Int>) {
        if (!acceptedFriendIds(user.id).containsAll(ids)) throw ApiError(400, "All members must be accepted friends")
    }

    fun createEvent(user: User, body: EventCreateRequest): EventDto {
        if (events.values.count { it.creatorId == user.id && !it.cancelled } >= 50) {
            throw ApiError(400, "Maximum 50 organized events per user")
        }
        val invitees = body.invitee_ids.orEmpty().distinct() - user.id
        checkInvitees(user, invitees)
        val event = Event(id(), user.id, now())
        applyEvent(event, EventUpdateRequest(body.title, body.description, body.starts_at, body.ends_at,
            body.latitude, body.longitude, body.place_label))
        event.members[user.id] = Member("organizer", "going", now())
        invitees.forEach { event.members[it] = Member("guest", "pending", now()) }
        events[event.id] = event
        invitees.forEach { pushEvent(it, event, "event_invite", "${user.displayName} приглашает вас") }
        return dto(event, user.id)
    }

    private fun applyEvent(event: Event, body: EventUpdateRequest) {
        val title = body.title?.trim() ?: event.title
        if (title.isEmpty()) throw ApiError(400, "Title is required")
        val startsAt = body.starts_at?.let(::instant) ?: event.startsAt
        val endsAt = body.ends_at?.let(::instant) ?: event.endsAt
        if (body.starts_at != null && !startsAt.isAfter(now())) throw ApiError(400, "Start time must be in the future")
        if (endsAt != null && !endsAt.isAfter(startsAt)) throw ApiError(400, "End time must be after start time")
        event.title = title
        event.startsAt = startsAt
        event.endsAt = endsAt
        body.description?.let { event.description = it }
        body.latitude?.let { event.latitude = it }
        body.longitude?.let { event.longitude = it }
        body.place_label?.let { event.placeLabel = it }
    }

    fun event(user: User, id: Int) =
        events[id]?.takeIf { user.id in it.members } ?: throw ApiError(404, "Event not found")

    fun organizedEvent(user: User, id: Int): Event {
        val event = event(user, id)
        if (event.creatorId != user.id) throw ApiError(403, "Only the organizer can change the event")
        if (event.cancelled) throw ApiError(400, "Event is cancelled")
        return event
    }

    fun updateEvent(user: User, id: Int, body: EventUpdateRequest): EventDto {
        val event = organizedEvent(user, id)
        applyEvent(event, body)
        return dto(event, user.id)
    }

    fun listEvents(user: User, scope: String): List<EventDto> {
        val mine = events.values.filter { user.id in it.members }
        val past = { e: Event -> !(e.endsAt ?: e.startsAt).isAfter(now()) }
        val picked = if (scope == "past") mine.filter(past).sortedByDescending { it.startsAt }
        else mine.filterNot(past).sortedBy { it.startsAt }
        return picked.map { dto(it, user.id) }
    }

    fun addEventMembers(user: User, id: Int, ids: List<Int>): EventDto {
        val event = organizedEvent(user, id)
        val added = ids.distinct().filter { it !in event.members }
        checkInvitees(user, added)
        added.forEach {
            event.members[it] = Member("guest", "pending", now())
            pushEvent(it, event, "event_invite", "${user.displayName} приглашает вас")
        }
        return dto(event, user.id)
    }

    fun rsvp(user: User, id: Int, status: String): EventDto {
        val event = event(user, id)
        if (event.cancelled) throw ApiError(400, "Event is cancelled")
        if (status !in listOf("going", "maybe", "declined")) throw ApiError(400, "Status must be going, maybe or declined")
        val member = event.members.getValue(user.id)
        member.rsvp = status
        member.respondedAt = now()
        if (event.creatorId != user.id) pushEvent(event.creatorId, event, "event_rsvp", "${user.displayName} ответил(а)")
        return dto(event, user.id)
    }

    fun cancelEvent(user: User, id: Int): EventDto {
        val event = organizedEvent(user, id)
        event.cancelled = true
        (event.members.keys - user.id).forEach { pushEvent(it, event, "event_cancelled", "Мероприятие отменено") }
        return dto(event, user.id)
    }

    private fun pushEvent(userId: Int, event: Event, type: String, body: String) =
        push(userId, type, event.title, body, "event_id" to event.id.toString())

    // ----- chats -----

    fun chat(user: User, id: Int) = chats[id]?.takeIf { user.id in it.memberIds }
        ?: throw ApiError(if (chats.containsKey(id)) 403 else 404, if (chats.containsKey(id)) "Not a chat member" else "Chat not found")

    fun directChat(user: User, userId: Int): ChatListItemDto {
        if (userId == user.id) throw ApiError(400, "Cannot chat with yourself")
        if (userId !in acceptedFriendIds(user.id)) throw ApiError(400, "User is not an accepted friend")
        val chat = chats.values.firstOrNull { it.type == "direct" && it.memberIds == setOf(user.id, userId) }
            ?: Chat(id(), "direct", "", mutableSetOf(user.id, userId)).also { chats[it.id] = it }
        return dto(chat, user.id)
    }

    fun groupChat(user: User, body: CreateGroupChatRequest): ChatListItemDto {
        if (body.title.isBlank()) throw ApiError(400, "Group title is required")
        val ids = body.member_ids.distinct() - user.id
        if (ids.isEmpty()) throw ApiError(400, "Add at least one friend to the group")
        if (!acceptedFriendIds(user.id).containsAll(ids)) throw ApiError(400, "All members must be accepted friends")
        val chat = Chat(id(), "group", body.title.trim(), (ids + user.id).toMutableSet())
        chats[chat.id] = chat
        return dto(chat, user.id)
    }

    fun addChatMembers(user: User, chatId: Int, ids: List<Int>): Chat {
        val chat = chat(user, chatId)
        if (chat.type != "group") throw ApiError(400, "Can only add members to group chats")
        val added = ids.distinct().filter { it !in chat.memberIds }
        if (added.isEmpty()) throw ApiError(400, "No new members to add")
        if (!acceptedFriendIds(user.id).containsAll(added)) throw ApiError(400, "All members must be accepted friends")
        chat.memberIds += added
        return chat
    }

    fun page(list: List<Message>, beforeId: Int?, limit: Int) =
        list.filter { beforeId == null || it.id < beforeId }.sortedBy { it.id }.takeLast(limit.coerceIn(1, 200))

    fun chatMessages(chat: Chat) = messages.values.filter { it.chatId == chat.id }

    fun media(user: User, chatId: Int, kind: String?, beforeId: Int?, limit: Int): List<ChatMessageDto> {
        val chat = chat(user, chatId)
        val test: (Message) -> Boolean = when (kind) {
            null, "" -> { m -> m.attachmentUrl != null || !m.attachmentUrls.isNullOrEmpty() }
            "photo" -> { m -> m.type == "text" && (m.attachmentUrl != null || !m.attachmentUrls.isNullOrEmpty()) }
            "video" -> { m -> m.type == "video_note" }
            "voice" -> { m -> m.type == "voice" }
            else -> throw ApiError(400, "Invalid media kind")
        }
        return page(chatMessages(chat).filter { it.deletedAt == null && test(it) }, beforeId, limit)
            .reversed().map { dto(it, user.id) }
    }

    fun search(user: User, query: String, beforeId: Int?, limit: Int): List<MessageSearchHitDto> =
        messages.values.filter {
            it.deletedAt == null && user.id in chats.getValue(it.chatId).memberIds &&
                (beforeId == null || it.id < beforeId) && it.text.contains(query.trim(), ignoreCase = true)
        }.sortedByDescending { it.id }.take(limit.coerceIn(1, 200)).map { m ->
            val chat = chats.getValue(m.chatId)
            MessageSearchHitDto(m.id, m.chatId, title(chat, user.id), chat.type, dto(users.getValue(m.senderId)),
                m.text, m.createdAt.toString(), m.type, m.attachmentUrl)
        }

    fun checkWritable(chat: Chat) {
        if (chat.type == "system") throw ApiError(403, "Cannot send messages to this chat")
    }

    /** Creates a message after the rules that the hub and the scheduler share. */
    fun newMessage(
        user: User, chat: Chat, text: String, type: String = "text", replyTo: Int? = null,
        attachmentUrl: String? = null, attachmentUrls: List<String>? = null, nonce: String? = null,
    ): Message {
        checkWritable(chat)
        val hasMedia = attachmentUrl != null || !attachmentUrls.isNullOrEmpty()
        if (type == "text" && text.isBlank() && !hasMedia) throw ApiError(400, "Message text is required")
        if (text.length > 4000) throw ApiError(400, "Message is too long")
        if (replyTo != null && messages[replyTo]?.chatId != chat.id) throw ApiError(404, "Reply target not found")
        (listOfNotNull(attachmentUrl) + attachmentUrls.orEmpty()).forEach {
            if (!uploads.containsKey(it)) throw ApiError(400, "Attachment url is invalid")
        }
        val message = Message(id(), chat.id, user.id, text.trim(), now())
        message.type = type
        message.replyToId = replyTo
        message.attachmentUrl = attachmentUrl ?: attachmentUrls?.firstOrNull()
        message.attachmentUrls = attachmentUrls
        message.clientNonce = nonce
        messages[message.id] = message
        chat.lastRead[user.id] = message.id
        (chat.memberIds - user.id).forEach {
            push(it, "chat_message", user.displayName, preview(message), "chat_id" to chat.id.toString(),
                "message_id" to message.id.toString())
        }
        return message
    }

    fun schedule(user: User, chatId: Int, body: ScheduleMessageRequest): ScheduledMessageDto {
        val chat = chat(user, chatId)
        checkWritable(chat)
        val sendAt = instant(body.send_at)
        if (sendAt.isBefore(now().plusSeconds(60))) throw ApiError(400, "Scheduled time must be at least 1 minute from now")
        if (sendAt.isAfter(now().plus(Duration.ofDays(365)))) throw ApiError(400, "Scheduled time is too far in the future")
        if (body.text.isBlank() && body.attachment_url == null && body.attachment_urls.isNullOrEmpty()) {
            throw ApiError(400, "Message text is required")
        }
        val item = Scheduled(id(), chat.id, user.id, body, sendAt, now())
        scheduled[item.id] = item
        return dto(item)
    }

    fun cancelScheduled(user: User, chatId: Int, id: Int) {
        val item = scheduled[id]?.takeIf { it.chatId == chatId && it.senderId == user.id }
            ?: throw ApiError(404, "Scheduled message not found")
        if (item.status != "pending") throw ApiError(400, "Scheduled message already sent")
        scheduled.remove(id)
    }

    /** The scheduled messages whose time has come, turned into messages. */
    fun dueScheduled(): List<Message> = scheduled.values.filter { it.status == "pending" && !it.sendAt.isAfter(now()) }
        .mapNotNull { item ->
            item.status = "sent"
            val user = users[item.senderId] ?: return@mapNotNull null
            val chat = chats[item.chatId]?.takeIf { user.id in it.memberIds } ?: return@mapNotNull null
            val r = item.request
            runCatching {
                newMessage(user, chat, r.text, replyTo = r.reply_to_message_id, attachmentUrl = r.attachment_url,
                    attachmentUrls = r.attachment_urls, nonce = r.client_nonce)
            }.getOrNull()
        }

    fun message(user: User, id: Int): Message {
        val message = messages[id] ?: throw ApiError(404, "Message not found")
        chat(user, message.chatId)
        return message
    }

    fun push(userId: Int, type: String, title: String, body: String, vararg extra: Pair<String, String>) {
        pushes += Push(userId, mapOf("type" to type, "title" to title, "body" to body) + extra)
    }

    // ----- DTOs -----

    fun dto(user: User) = UserDto(
        user.id, user.username, user.displayName, user.avatarUrl, user.telegram != null, user.telegram,
        user.sharingEnabled, user.pausedUntil?.takeIf { it.isAfter(now()) }?.toString(), visibleNow(user),
        user.autoShareInterval, user.lastSeenAt?.toString(), user.status,
    )

    fun dto(user: User, point: Point) = LocationDto(dto(user), point.latitude, point.longitude, point.at.toString())

    fun dto(f: Friendship, viewerId: Int): FriendshipDto {
        val other = f.other(viewerId)
        return FriendshipDto(f.id, if (f.accepted) "accepted" else "pending", dto(users.getValue(other)),
            !f.accepted && f.addresseeId == viewerId, f.shares.getValue(viewerId), f.shares.getValue(other),
            f.favorite.getValue(viewerId))
    }

    fun dto(zone: Geofence) = GeofenceDto(zone.id, zone.name, dto(users.getValue(zone.targetUserId)), zone.latitude,
        zone.longitude, zone.radius, zone.onEnter, zone.onExit, zone.inside, zone.createdAt.toString())

    fun dto(event: Event, viewerId: Int): EventDto {
        val counts = event.members.values.groupingBy { it.rsvp }.eachCount()
        return EventDto(
            event.id, event.title, event.description, event.startsAt.toString(), event.endsAt?.toString(),
            event.latitude, event.longitude, event.placeLabel, dto(users.getValue(event.creatorId)),
            event.members[viewerId]?.rsvp ?: "pending", event.creatorId == viewerId, event.cancelled,
            counts["going"] ?: 0, counts["maybe"] ?: 0, counts["pending"] ?: 0, counts["declined"] ?: 0,
            event.createdAt.toString(),
            event.members.mapNotNull { (id, m) ->
                users[id]?.let {
                    EventMemberDto(dto(it), m.role, m.rsvp, m.invitedAt.toString(), m.respondedAt?.toString())
                }
            },
        )
    }

    private fun title(chat: Chat, viewerId: Int) = if (chat.type == "direct") {
        (chat.memberIds - viewerId).firstOrNull()?.let { users[it]?.displayName } ?: "Удалённый аккаунт"
    } else chat.title

    fun dto(chat: Chat, viewerId: Int): ChatListItemDto {
        val list = chatMessages(chat)
        val read = chat.lastRead[viewerId] ?: 0
        return ChatListItemDto(
            chat.id, chat.type, title(chat, viewerId), chat.memberIds.mapNotNull { users[it]?.let(::dto) },
            list.lastOrNull()?.let { dto(it, viewerId) },
            list.count { it.id > read && it.senderId != viewerId && it.deletedAt == null },
            chat.type != "system", chat.pinnedMessageId?.let { messages[it] }?.let(::pinned),
        )
    }

    fun preview(m: Message) = when {
        m.deletedAt != null -> "Сообщение удалено"
        m.type == "voice" -> "Голосовое сообщение"
        m.type == "video_note" -> "Видеосообщение"
        m.type == "poll" -> "Опрос: ${m.poll?.question}"
        m.text.isEmpty() && m.attachmentUrl != null -> "Фото"
        else -> m.text
    }

    fun pinned(m: Message) = PinnedMessagePreviewDto(m.id, preview(m), m.type, users[m.senderId]?.displayName ?: "",
        m.attachmentUrl)

    fun poll(m: Message, viewerId: Int): PollDto? = m.poll?.let { p ->
        PollDto(p.question, p.options.map { (id, text) -> PollOptionDto(id, text, p.votes.values.count { id in it }) },
            p.multiple, p.votes[viewerId].orEmpty(), p.votes.size)
    }

    fun status(m: Message): String {
        val others = chats[m.chatId]?.memberIds.orEmpty() - m.senderId
        return when {
            others.isNotEmpty() && others.all { it in m.readAt } -> "read"
            others.isNotEmpty() && others.all { it in m.deliveredAt || it in m.readAt } -> "delivered"
            else -> "sent"
        }
    }

    fun dto(m: Message, viewerId: Int): ChatMessageDto {
        val sender = users[m.senderId]?.let(::dto) ?: UserDto(m.senderId, "deleted", "Удалённый аккаунт")
        val deleted = m.deletedAt != null
        return ChatMessageDto(
            m.id, m.chatId, sender, if (deleted) "" else m.text, m.createdAt.toString(), status(m),
            m.reactions.toList(), m.attachmentUrl.takeUnless { deleted },
            m.replyToId?.let { messages[it] }?.let {
                MessageReplyPreviewDto(it.id, preview(it), users[it.senderId]?.displayName ?: "", it.attachmentUrl)
            },
            m.type, poll(m, viewerId), m.editedAt?.toString(), deleted, m.deletedAt?.toString(), m.clientNonce,
            m.attachmentUrls.takeUnless { deleted }, m.forwardedFrom, m.transcription,
        )
    }

    fun dto(s: Scheduled) = ScheduledMessageDto(
        s.id, s.chatId, s.request.text, s.sendAt.toString(), s.createdAt.toString(), s.request.reply_to_message_id,
        s.request.attachment_url, s.request.attachment_urls, "text", s.status,
    )

    companion object {
        fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
            return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }
    }
}
