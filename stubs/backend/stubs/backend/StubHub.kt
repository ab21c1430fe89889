/*
 * Stand-in for the app's backend (see README): the SignalR chat hub at /hubs/chat. It speaks
 * SignalR's negotiate and JSON hub protocol over WebSocket (handshake, invocations with
 * completions and errors, server-to-client invocations, ping, close) and does the work of each hub
 * method that data/ChatHubClient.kt invokes, pushing events to the members of the chat.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zalririo.app.data.ChatActivityDto
import com.zalririo.app.data.MessageDeletedDto
import com.zalririo.app.data.MessageForwardPreviewDto
import com.zalririo.app.data.MessageReactionDto
import com.zalririo.app.data.MessageReactionsChangedDto
import com.zalririo.app.data.MessageReaderDto
import com.zalririo.app.data.MessageReadersDto
import com.zalririo.app.data.MessageStatusDto
import com.zalririo.app.data.PinnedMessageChangedDto
import com.zalririo.app.data.PollUpdatedDto
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StubHub(private val backend: StubBackend) {
    private val gson = Gson()
    private val pending = ConcurrentHashMap<String, Int>()
    private val connections = ConcurrentHashMap<WebSocket, Int>()

    companion object {
        private const val SEPARATOR = '\u001e'
        val REACTIONS = setOf("👍", "❤️", "😂", "😮", "😢", "🙏", "🔥", "👎")
    }

    fun handle(request: RecordedRequest, path: String): MockResponse {
        val url = request.requestUrl!!
        val token = url.queryParameter("access_token")
            ?: request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (path.endsWith("/negotiate")) {
            val userId = backend.locked { userFor(token).id }
            val connectionToken = UUID.randomUUID().toString()
            pending[connectionToken] = userId
            // Only WebSockets with text frames is offered, while an ASP.NET Core SignalR server by
            // default also lists Server-Sent Events and long polling, and binary frames for
            // WebSockets.
            val body = mapOf(
                "negotiateVersion" to 1,
                "connectionId" to UUID.randomUUID().toString(),
                "connectionToken" to connectionToken,
                "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text"))),
            )
            return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
        }
        val userId = pending.remove(url.queryParameter("id"))
            ?: return MockResponse().setResponseCode(404).setBody("No such connection")
        return MockResponse().withWebSocketUpgrade(Connection(userId))
    }

    private inner class Connection(val userId: Int) : WebSocketListener() {
        private var handshaken = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            connections[webSocket] = userId
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) {
            text.split(SEPARATOR).filter { it.isNotBlank() }.forEach { frame ->
                if (!handshaken) {
                    // Any first frame is taken as the handshake and answered with an empty object,
                    // while a SignalR server reads the requested protocol and version and answers
                    // with an error when it cannot serve them.
                    handshaken = true
                    webSocket.send("{}$SEPARATOR")
                    return@forEach
                }
                val message = backend.parse(frame).asJsonObject
                // Stream invocations (4) and cancel invocations (5) get no answer here, while a
                // SignalR server answers a stream invocation of a non-streaming method with a
                // completion carrying an error.
                when (message["type"].asInt) {
                    1 -> invoke(webSocket, message)
                    7 -> webSocket.close(1000, null)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connections.remove(webSocket)
        }

        private fun invoke(webSocket: WebSocket, message: JsonObject) {
            val invocationId = message["invocationId"]?.asString
            val args = message["arguments"]?.asJsonArray ?: JsonArray()
            val completion = JsonObject().apply {
                addProperty("type", 3)
                addProperty("invocationId", invocationId)
            }
            val after = mutableListOf<() -> Unit>()
            try {
                val result = backend.locked { call(this, message["target"].asString, args, after) }
                if (result != null && result != Unit) completion.add("result", gson.toJsonTree(result))
            } catch (e: ApiError) {
                completion.addProperty("error", e.detail)
            } catch (e: Exception) {
                completion.addProperty("error", "An unexpected error occurred invoking '${message["target"]}' on the server.")
            }
            if (invocationId != null) webSocket.send(gson.toJson(completion) + SEPARATOR)
            after.forEach { it() }
        }

        private fun call(store: StubStore, target: String, args: JsonArray, after: MutableList<() -> Unit>): Any? = with(store) {
            val user = users[userId] ?: throw ApiError(401, "Unauthorized")
            user.lastSeenAt = now()
            fun arg(i: Int): JsonElement? = args.takeIf { i < it.size() }?.get(i)?.takeUnless { it.isJsonNull }
            fun int(i: Int) = arg(i)?.asInt ?: throw ApiError(400, "Argument $i is required")
            fun str(i: Int) = arg(i)?.asString
            fun strings(i: Int) = arg(i)?.asJsonArray?.map { it.asString }
            fun ints(i: Int) = arg(i)?.asJsonArray?.map { it.asInt }.orEmpty()
            fun send(m: StubStore.Message): Any {
                after += { broadcastMessage("ReceiveMessage", m) }
                return dto(m, userId)
            }
            fun own(m: StubStore.Message, what: String) {
                if (m.senderId != userId) throw ApiError(403, "Only the author can $what this message")
            }
            when (target) {
                "JoinChat" -> chat(user, int(0)).let { Unit }
                "LeaveChat" -> Unit
                "SetChatActivity" -> {
                    val chat = chat(user, int(0))
                    val event = ChatActivityDto(chat.id, userId, str(1) ?: "none")
                    after += { sendTo(chat.memberIds - userId, "ChatActivity") { event } }
                    Unit
                }
                "SendMessage" -> send(newMessage(user, chat(user, int(0)), str(1).orEmpty(), replyTo = arg(2)?.asInt,
                    attachmentUrl = str(3), nonce = str(4), attachmentUrls = strings(5)))
                "ForwardMessage" -> {
                    val source = message(user, int(0))
                    if (source.deletedAt != null) throw ApiError(404, "Message not found")
                    val forwarded = newMessage(user, chat(user, int(1)), source.text, source.type,
                        attachmentUrl = source.attachmentUrl, attachmentUrls = source.attachmentUrls)
                    forwarded.forwardedFrom = MessageForwardPreviewDto(users[source.senderId]?.displayName ?: "",
                        chats[source.chatId]?.title?.takeIf { it.isNotEmpty() })
                    forwarded.poll = source.poll?.let { StubStore.Poll(it.question, it.options, it.multiple) }
                    send(forwarded)
                }
                "SendSticker" -> send(newMessage(user, chat(user, int(0)), str(1)?.takeIf { it.isNotBlank() }
                    ?: throw ApiError(400, "Message text is required"), "sticker", replyTo = arg(2)?.asInt))
                "SendVoice", "SendVideoNote" -> {
                    val type = if (target == "SendVoice") "voice" else "video_note"
                    // The text carries the length, as the players show it.
                    val length = arg(2)?.asInt?.let { "%d:%02d".format(it / 60, it % 60) }.orEmpty()
                    send(newMessage(user, chat(user, int(0)), length, type,
                        replyTo = arg(3)?.asInt, attachmentUrl = str(1) ?: throw ApiError(400, "Attachment url is invalid")))
                }
                "SendPoll" -> {
                    val question = str(1)?.trim().orEmpty()
                    if (question.isEmpty()) throw ApiError(400, "Poll question is required")
                    val options = strings(2).orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
                    if (options.size < 2) throw ApiError(400, "Poll needs at least 2 options")
                    val message = newMessage(user, chat(user, int(0)), question, "poll")
                    message.poll = StubStore.Poll(question, options.mapIndexed { i, text -> i + 1 to text }, arg(3)?.asBoolean == true)
                    send(message)
                }
                "VotePoll" -> {
                    val message = message(user, int(0))
                    val poll = message.poll ?: throw ApiError(400, "Message is not a poll")
                    val choice = ints(1).distinct().filter { id -> poll.options.any { it.first == id } }
                    if (choice.isEmpty()) throw ApiError(400, "Select at least one option")
                    if (!poll.multiple && choice.size > 1) throw ApiError(400, "Only one option is allowed")
                    poll.votes[userId] = choice
                    after += { sendTo(chats.getValue(message.chatId).memberIds, "PollUpdated") { PollUpdatedDto(message.id, message.chatId, poll(message, it)!!) } }
                    PollUpdatedDto(message.id, message.chatId, poll(message, userId)!!)
                }
                "ToggleReaction" -> {
                    val message = message(user, int(0))
                    val emoji = str(1).orEmpty()
                    if (emoji !in REACTIONS) throw ApiError(400, "Unsupported reaction")
                    val mine = MessageReactionDto(userId, emoji)
                    if (!message.reactions.remove(mine)) message.reactions += mine
                    val event = MessageReactionsChangedDto(message.id, message.chatId, message.reactions.toList())
                    after += { sendTo(chats.getValue(message.chatId).memberIds - userId, "MessageReactionsChanged") { event } }
                    event
                }
                "EditMessage" -> {
                    val message = message(user, int(0))
                    own(message, "edit")
                    if (message.deletedAt != null) throw ApiError(400, "Cannot edit a deleted message")
                    if (message.type != "text") throw ApiError(400, "This message type cannot be edited")
                    val text = str(1)?.trim().orEmpty()
                    if (text.isEmpty() && message.attachmentUrl == null) throw ApiError(400, "Message text is required")
                    if (text.length > 4000) throw ApiError(400, "Message is too long")
                    message.text = text
                    message.editedAt = now()
                    after += { broadcastMessage("MessageUpdated", message) }
                    dto(message, userId)
                }
                "DeleteMessage" -> {
                    val message = message(user, int(0))
                    own(message, "delete")
                    message.deletedAt = message.deletedAt ?: now()
                    val chat = chats.getValue(message.chatId)
                    if (chat.pinnedMessageId == message.id) chat.pinnedMessageId = null
                    after += { sendTo(chat.memberIds - userId, "MessageDeleted") { MessageDeletedDto(message.id, message.chatId) } }
                    dto(message, userId)
                }
                "AckDelivered" -> {
                    ints(0).mapNotNull { messages[it] }.filter { userId in (chats[it.chatId]?.memberIds.orEmpty()) && it.senderId != userId }
                        .forEach { m ->
                            m.deliveredAt.putIfAbsent(userId, now())
                            val event = MessageStatusDto(m.id, m.chatId, status(m))
                            after += { sendTo(setOf(m.senderId), "MessageStatusChanged") { event } }
                        }
                    Unit
                }
                "MarkChatRead" -> {
                    val chat = chat(user, int(0))
                    chatMessages(chat).filter { it.senderId != userId && userId !in it.readAt }.forEach { m ->
                        m.readAt[userId] = now()
                        val event = MessageStatusDto(m.id, m.chatId, status(m))
                        after += { sendTo(setOf(m.senderId), "MessageStatusChanged") { event } }
                    }
                    chatMessages(chat).lastOrNull()?.let { chat.lastRead[userId] = it.id }
                    Unit
                }
                "GetMessageReaders" -> {
                    val message = message(user, int(0))
                    MessageReadersDto(message.id, (chats.getValue(message.chatId).memberIds - message.senderId).mapNotNull { id ->
                        users[id]?.let { MessageReaderDto(dto(it), message.deliveredAt[id]?.toString(), message.readAt[id]?.toString()) }
                    })
                }
                "PinMessage", "UnpinMessage" -> {
                    val chat = if (target == "PinMessage") {
                        val message = message(user, int(0))
                        if (message.deletedAt != null) throw ApiError(404, "Message not found")
                        chats.getValue(message.chatId).also { it.pinnedMessageId = message.id }
                    } else chat(user, int(0)).also { it.pinnedMessageId = null }
                    val event = PinnedMessageChangedDto(chat.id, chat.pinnedMessageId?.let { messages[it] }?.let(::pinned))
                    after += { sendTo(chat.memberIds - userId, "ChatPinnedMessageChanged") { event } }
                    event
                }
                else -> throw ApiError(400, "Unknown hub method $target")
            }
        }
    }

    /** Sends [target] to every connection of [userIds], with the argument built for each user. */
    fun sendTo(userIds: Collection<Int>, target: String, argument: (Int) -> Any) {
        connections.forEach { (socket, userId) ->
            if (userId in userIds) {
                val frame = mapOf("type" to 1, "target" to target, "arguments" to listOf(argument(userId)))
                socket.send(gson.toJson(frame) + SEPARATOR)
            }
        }
    }

    /** Sends a message, as each member sees it, to every member of its chat. */
    fun broadcastMessage(target: String, message: StubStore.Message) {
        val members = backend.locked { chats[message.chatId]?.memberIds?.toSet().orEmpty() }
        sendTo(members, target) { userId -> backend.locked { dto(message, userId) } }
    }

    fun ping() {
        connections.keys.forEach { it.send("{\"type\":6}$SEPARATOR") }
    }

    fun closeAll() {
        connections.keys.forEach {
            it.send("{\"type\":7}$SEPARATOR")
            it.close(1000, null)
        }
        connections.clear()
    }
}
