/*
 * Wraps one SignalR hub connection for chat: ensureConnected builds and starts a hub under a
 * mutex, and the request methods call it before invoking a hub method. Handlers registered on each
 * new hub turn server pushes into DTOs through decode and emit them on the public SharedFlows,
 * while the connected StateFlow tracks whether the hub is up. Request methods block an IO thread
 * with a per-call timeout, decode the reply through the same JSON normalization, and rethrow every
 * failure as an IOException whose text comes from friendlyNetworkMessage. Fire-and-forget calls
 * such as leaveChat or markChatRead skip silently when the hub is not connected and ignore errors.
 */
package com.zalririo.app.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * tokenProvider is read only when ensureConnected builds a new hub, and that token stays with the
 * hub, so a changed token takes effect only after a reconnect.
 */
class ChatHubClient(
    private val hubUrl: String,
    private val tokenProvider: () -> String?
) {
    /**
     * Written by ensureConnected, which replaces it with each new hub, and cleared by disconnect
     * and by failed starts; the request methods read it again after ensureConnected returns.
     */
    private var connection: HubConnection? = null
    private val gson = Gson()
    /**
     * Serializes ensureConnected, so parallel callers do not build two hubs; a caller that waited
     * for the lock sees the hub the first caller connected and takes the fast path.
     */
    private val connectMutex = Mutex()
    /**
     * Lets registerHandlers attach handlers once per hub; it is reset to false before each new hub
     * and in disconnect so the next hub gets its own handlers.
     */
    private val handlersRegistered = AtomicBoolean(false)

    /**
     * With no replay and 64 extra slots under DROP_OLDEST, tryEmit from a hub callback never
     * suspends or fails; a collector that falls 64 events behind loses the oldest, and events
     * pushed while nobody collects are not kept.
     */
    private val _incoming = MutableSharedFlow<ChatMessageDto>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val incoming: SharedFlow<ChatMessageDto> = _incoming.asSharedFlow()

    private val _statusUpdates = MutableSharedFlow<MessageStatusDto>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val statusUpdates: SharedFlow<MessageStatusDto> = _statusUpdates.asSharedFlow()

    private val _reactionUpdates = MutableSharedFlow<MessageReactionsChangedDto>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val reactionUpdates: SharedFlow<MessageReactionsChangedDto> = _reactionUpdates.asSharedFlow()

    private val _pollUpdates = MutableSharedFlow<PollUpdatedDto>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val pollUpdates: SharedFlow<PollUpdatedDto> = _pollUpdates.asSharedFlow()

    private val _messageUpdates = MutableSharedFlow<ChatMessageDto>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val messageUpdates: SharedFlow<ChatMessageDto> = _messageUpdates.asSharedFlow()

    private val _chatActivities = MutableSharedFlow<ChatActivityDto>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val chatActivities: SharedFlow<ChatActivityDto> = _chatActivities.asSharedFlow()

    private val _deletedMessages = MutableSharedFlow<MessageDeletedDto>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val deletedMessages: SharedFlow<MessageDeletedDto> = _deletedMessages.asSharedFlow()

    /**
     * Pinned-message changes get a smaller buffer of 32 under the same drop-oldest rule.
     */
    private val _pinnedUpdates = MutableSharedFlow<PinnedMessageChangedDto>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val pinnedUpdates: SharedFlow<PinnedMessageChangedDto> = _pinnedUpdates.asSharedFlow()

    /**
     * Set true only after a start is confirmed, and set false by onClosed, disconnect and every
     * failed connect path.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * Reads the live hub state, so it can differ from connected for a moment, for example before
     * the onClosed callback has run.
     */
    val isConnected: Boolean
        get() = connection?.connectionState == HubConnectionState.CONNECTED

    /**
     * Runs on Dispatchers.IO because stop and start are awaited with blocking calls that hold the
     * thread.
     */
    suspend fun ensureConnected() = withContext(Dispatchers.IO) {
        connectMutex.withLock {
            val existing = connection
            // Fast path: a hub that is already CONNECTED is reused and the flag is refreshed,
            // without a new token or new handlers.
            if (existing != null && existing.connectionState == HubConnectionState.CONNECTED) {
                _connected.value = true
                return@withContext
            }

            // The token is read before the old hub is torn down, so a missing or blank token
            // throws and leaves the current connection field unchanged.
            val accessToken = tokenProvider()
            if (accessToken.isNullOrBlank()) {
                throw IOException("Сессия истекла. Войдите снова")
            }

            // Stops any stale, non-connected hub; runCatching discards errors from stopping a hub
            // that is already dead.
            runCatching { connection?.stop()?.blockingAwait() }
            connection = null
            handlersRegistered.set(false)
            _connected.value = false

            // Single.defer around a fixed value hands the SignalR client the token captured above
            // every time it asks, not a fresh call to tokenProvider.
            val hub = HubConnectionBuilder.create(hubUrl)
                .withAccessTokenProvider(
                    Single.defer {
                        Single.just(accessToken)
                    }
                )
                .build()

            // Attached before start, so a close during or after the handshake still clears the
            // connected flag.
            hub.onClosed { _connected.value = false }
            // Handlers go on before start so that no push arriving right after the handshake is
            // missed.
            registerHandlers(hub)
            connection = hub

            // blockingAwait with a timeout returns false when 15 seconds pass without completion,
            // which is handled separately below; errors raised by start land in the catch blocks.
            val connected = try {
                hub.start().blockingAwait(15, TimeUnit.SECONDS)
            } catch (e: java.io.IOException) {
                _connected.value = false
                throw e
            } catch (e: Exception) {
                runCatching { hub.stop().blockingAwait() }
                connection = null
                _connected.value = false
                throw IOException(friendlyNetworkMessage(e), e)
            }

            // Timeout case: the half-started hub is stopped and dropped so the next call builds a
            // fresh one.
            if (!connected) {
                runCatching { hub.stop().blockingAwait() }
                connection = null
                _connected.value = false
                throw IOException("Нет связи с чатом. Проверьте интернет")
            }

            // The state is read again because the hub can close between start completing and this
            // line; only CONNECTED counts as success.
            _connected.value = hub.connectionState == HubConnectionState.CONNECTED
            if (!_connected.value) {
                throw IOException("Нет связи с чатом. Проверьте интернет")
            }
        }
    }

    /**
     * Returns at once when both the flag and the live state say disconnected; otherwise it
     * suspends, testing on each value the flag takes until it is false and the hub is no longer
     * CONNECTED.
     */
    suspend fun awaitDisconnected() {
        if (!_connected.value && !isConnected) return
        _connected.first { !it && !isConnected }
    }

    /**
     * Each handler takes its payload as Any and passes it to decode; a payload that fails to
     * decode is dropped without an error, and tryEmit is used because these callbacks cannot
     * suspend.
     */
    private fun registerHandlers(hub: HubConnection) {
        if (!handlersRegistered.compareAndSet(false, true)) return

        hub.on("ReceiveMessage", { payload: Any ->
            decode(payload, ChatMessageDto::class.java)?.let { _incoming.tryEmit(it) }
        }, Any::class.java)
        hub.on("MessageStatusChanged", { payload: Any ->
            decode(payload, MessageStatusDto::class.java)?.let { _statusUpdates.tryEmit(it) }
        }, Any::class.java)
        hub.on("MessageReactionsChanged", { payload: Any ->
            decode(payload, MessageReactionsChangedDto::class.java)?.let { _reactionUpdates.tryEmit(it) }
        }, Any::class.java)
        hub.on("PollUpdated", { payload: Any ->
            decode(payload, PollUpdatedDto::class.java)?.let { _pollUpdates.tryEmit(it) }
        }, Any::class.java)
        hub.on("MessageUpdated", { payload: Any ->
            decode(payload, ChatMessageDto::class.java)?.let { _messageUpdates.tryEmit(it) }
        }, Any::class.java)
        hub.on("ChatActivity", { payload: Any ->
            decode(payload, ChatActivityDto::class.java)?.let { _chatActivities.tryEmit(it) }
        }, Any::class.java)
        hub.on("MessageDeleted", { payload: Any ->
            decode(payload, MessageDeletedDto::class.java)?.let { _deletedMessages.tryEmit(it) }
        }, Any::class.java)
        hub.on("ChatPinnedMessageChanged", { payload: Any ->
            decode(payload, PinnedMessageChangedDto::class.java)?.let { _pinnedUpdates.tryEmit(it) }
        }, Any::class.java)
    }

    /**
     * Turns a raw hub payload into a DTO: a String is parsed as JSON, any other object becomes a
     * Gson tree, object trees for the listed classes are normalized in place, and Gson then binds
     * the tree to clazz.
     */
    private fun <T> decode(payload: Any, clazz: Class<T>): T? {
        return try {
            val tree = when (payload) {
                is String -> JsonParser.parseString(payload)
                else -> gson.toJsonTree(payload)
            }
            // Only JSON objects are normalized, and only for the four classes listed; other
            // classes such as PollUpdatedDto or MessageReactionsChangedDto are bound as they
            // arrive.
            if (tree.isJsonObject) {
                when (clazz) {
                    ChatMessageDto::class.java -> normalizeMessageJson(tree.asJsonObject)
                    PinnedMessageChangedDto::class.java -> normalizePinnedJson(tree.asJsonObject)
                    // MessageReadersDto has no push handler here; this branch serves the reply of
                    // getMessageReaders.
                    MessageReadersDto::class.java -> normalizeReadersJson(tree.asJsonObject)
                    MessageStatusDto::class.java -> {
                        coerceJsonInt(tree.asJsonObject, "message_id")
                        coerceJsonInt(tree.asJsonObject, "chat_id")
                    }
                }
            }
            gson.fromJson(tree, clazz)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Rewrites a numeric field as an Int, e.g. 12.0 becomes 12 and 12.7 becomes 12, since asLong
     * cuts the fraction; values past the Int range wrap because toInt keeps the low 32 bits, so
     * 4294967297 becomes 1.
     */
    private fun coerceJsonInt(obj: JsonObject, key: String) {
        // A missing key, and below any non-number value such as a string, null or nested object,
        // is left unchanged.
        val el = obj.get(key) ?: return
        if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) {
            obj.addProperty(key, el.asLong.toInt())
        }
    }

    /**
     * Normalizes chat_id and, when present, the id inside pinned_message; a pinned_message that is
     * missing or JSON null is skipped.
     */
    private fun normalizePinnedJson(obj: JsonObject) {
        coerceJsonInt(obj, "chat_id")
        obj.getAsJsonObject("pinned_message")?.let { coerceJsonInt(it, "id") }
    }

    /**
     * Normalizes message_id and each reader's nested user id; array entries that are not objects
     * are skipped.
     */
    private fun normalizeReadersJson(obj: JsonObject) {
        coerceJsonInt(obj, "message_id")
        obj.getAsJsonArray("readers")?.forEach { el ->
            if (el.isJsonObject) {
                el.asJsonObject.getAsJsonObject("user")?.let { coerceJsonInt(it, "id") }
            }
        }
    }

    /**
     * Normalizes the message id, the chat id and the ids of the nested sender and reply_to
     * objects.
     */
    private fun normalizeMessageJson(obj: JsonObject) {
        coerceJsonInt(obj, "id")
        coerceJsonInt(obj, "chat_id")
        obj.getAsJsonObject("sender")?.let { coerceJsonInt(it, "id") }
        obj.getAsJsonObject("reply_to")?.let { coerceJsonInt(it, "id") }
        // Copies deleted into is_deleted only when is_deleted is absent, so an explicit is_deleted
        // wins; for example, {"deleted": true} gains "is_deleted": true and keeps both keys.
        if (!obj.has("is_deleted") && obj.has("deleted")) {
            obj.add("is_deleted", obj.get("deleted"))
        }
    }

    /**
     * Connects first, then joins through invokeOrThrow, which applies no timeout of its own.
     */
    suspend fun joinChat(chatId: Int) = withContext(Dispatchers.IO) {
        ensureConnected()
        invokeOrThrow("JoinChat", chatId)
    }

    /**
     * Does nothing when not connected and never reconnects; errors from the hub call are
     * discarded.
     */
    suspend fun leaveChat(chatId: Int) = withContext(Dispatchers.IO) {
        if (connection?.connectionState != HubConnectionState.CONNECTED) return@withContext
        runCatching { connection?.invoke("LeaveChat", chatId)?.blockingAwait() }
    }

    /**
     * A null activity is passed through to the hub unchanged; like leaveChat, this is skipped when
     * offline and errors are ignored.
     */
    suspend fun setChatActivity(chatId: Int, activity: String?) = withContext(Dispatchers.IO) {
        if (connection?.connectionState != HubConnectionState.CONNECTED) return@withContext
        runCatching { connection?.invoke("SetChatActivity", chatId, activity)?.blockingAwait() }
    }

    /**
     * The arguments are sent by position, so their order must match the hub's SendMessage
     * parameters; nulls for the optional ones are sent as well.
     */
    suspend fun sendMessage(
        chatId: Int,
        text: String,
        replyToMessageId: Int? = null,
        attachmentUrl: String? = null,
        clientNonce: String? = null,
        attachmentUrls: List<String>? = null
    ): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        // The field is read again after ensureConnected because disconnect can clear it in
        // between.
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "SendMessage",
                chatId,
                text,
                replyToMessageId,
                attachmentUrl,
                clientNonce,
                attachmentUrls
            ).timeout(20, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            // Every failure, including the 20-second timeout, becomes an IOException with a
            // localized message and the original cause kept.
            throw IOException(friendlyNetworkMessage(e), e)
        }
        // The reply is bound with the same normalization as pushed messages; an unreadable reply
        // throws.
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось разобрать ответ сервера после отправки")
    }

    /**
     * Same request pattern as sendMessage; a null decode gets its own forward-specific message.
     */
    suspend fun forwardMessage(messageId: Int, targetChatId: Int): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "ForwardMessage",
                messageId,
                targetChatId
            ).timeout(20, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось переслать сообщение. Попробуйте ещё раз")
    }

    /**
     * Sends a sticker with the same 20-second timeout and error mapping as sendMessage.
     */
    suspend fun sendSticker(chatId: Int, emoji: String, replyToMessageId: Int? = null): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "SendSticker",
                chatId,
                emoji,
                replyToMessageId
            ).timeout(20, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось отправить стикер. Попробуйте ещё раз")
    }

    /**
     * durationSeconds and replyToMessageId may be null and are still sent by position.
     */
    suspend fun sendVoice(chatId: Int, attachmentUrl: String, durationSeconds: Int? = null, replyToMessageId: Int? = null): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "SendVoice",
                chatId,
                attachmentUrl,
                durationSeconds,
                replyToMessageId
            ).timeout(20, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось отправить голосовое сообщение. Попробуйте ещё раз")
    }

    /**
     * Uses a 60-second timeout, longer than the other calls, while keeping the same error mapping.
     */
    suspend fun sendVideoNote(chatId: Int, attachmentUrl: String, durationSeconds: Int? = null, replyToMessageId: Int? = null): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "SendVideoNote",
                chatId,
                attachmentUrl,
                durationSeconds,
                replyToMessageId
            ).timeout(60, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось отправить видеосообщение. Попробуйте ещё раз")
    }

    /**
     * Options are sent as given; server errors such as fewer than two options or an empty question
     * are mapped to localized text by friendlyNetworkMessage.
     */
    suspend fun sendPoll(chatId: Int, question: String, options: List<String>, allowsMultiple: Boolean): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "SendPoll",
                chatId,
                question,
                options,
                allowsMultiple
            ).timeout(20, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось отправить опрос. Попробуйте ещё раз")
    }

    /**
     * Returns a PollUpdatedDto, which decode binds without normalization.
     */
    suspend fun votePoll(messageId: Int, optionIds: List<Int>): PollUpdatedDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "VotePoll",
                messageId,
                optionIds
            ).timeout(15, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, PollUpdatedDto::class.java)
            ?: throw IOException("Не удалось проголосовать. Попробуйте ещё раз")
    }

    /**
     * Adding or removing a reaction is decided by the hub; a rejected emoji maps to the
     * unsupported-reaction message.
     */
    suspend fun toggleReaction(messageId: Int, emoji: String): MessageReactionsChangedDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(
                Any::class.java,
                "ToggleReaction",
                messageId,
                emoji
            ).timeout(15, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, MessageReactionsChangedDto::class.java)
            ?: throw IOException("Не удалось обновить реакцию. Попробуйте ещё раз")
    }

    /**
     * Author and chat-permission rejections from the hub are mapped to their localized messages.
     */
    suspend fun editMessage(messageId: Int, text: String): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(Any::class.java, "EditMessage", messageId, text)
                .timeout(20, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось отредактировать сообщение. Попробуйте ещё раз")
    }

    /**
     * The reply is decoded as a ChatMessageDto, so a deleted flag in it is copied to is_deleted by
     * normalizeMessageJson.
     */
    suspend fun deleteMessage(messageId: Int): ChatMessageDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(Any::class.java, "DeleteMessage", messageId)
                .timeout(15, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, ChatMessageDto::class.java)
            ?: throw IOException("Не удалось удалить сообщение. Попробуйте ещё раз")
    }

    /**
     * An empty list returns before any hub call; when offline the acknowledgement is skipped
     * rather than queued.
     */
    suspend fun ackDelivered(messageIds: List<Int>) = withContext(Dispatchers.IO) {
        if (messageIds.isEmpty()) return@withContext
        if (connection?.connectionState != HubConnectionState.CONNECTED) return@withContext
        runCatching { connection?.invoke("AckDelivered", messageIds)?.blockingAwait() }
    }

    /**
     * Skipped when not connected, and hub errors are discarded.
     */
    suspend fun markChatRead(chatId: Int) = withContext(Dispatchers.IO) {
        if (connection?.connectionState != HubConnectionState.CONNECTED) return@withContext
        runCatching { connection?.invoke("MarkChatRead", chatId)?.blockingAwait() }
    }

    /**
     * The reply's message and reader ids pass through normalizeReadersJson before binding.
     */
    suspend fun getMessageReaders(messageId: Int): MessageReadersDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(Any::class.java, "GetMessageReaders", messageId)
                .timeout(15, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, MessageReadersDto::class.java)
            ?: throw IOException("Не удалось загрузить список прочтений")
    }

    /**
     * Pins by message id with a 15-second timeout; the reply is normalized by normalizePinnedJson.
     */
    suspend fun pinMessage(messageId: Int): PinnedMessageChangedDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(Any::class.java, "PinMessage", messageId)
                .timeout(15, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, PinnedMessageChangedDto::class.java)
            ?: throw IOException("Не удалось закрепить сообщение")
    }

    /**
     * Unpins by chat id rather than message id and returns the pinned-state change for that chat.
     */
    suspend fun unpinMessage(chatId: Int): PinnedMessageChangedDto = withContext(Dispatchers.IO) {
        ensureConnected()
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        val result = try {
            hub.invoke(Any::class.java, "UnpinMessage", chatId)
                .timeout(15, TimeUnit.SECONDS).blockingGet()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
        decode(result, PinnedMessageChangedDto::class.java)
            ?: throw IOException("Не удалось открепить сообщение")
    }

    /**
     * Not suspending: it blocks the caller until stop finishes and does not take connectMutex;
     * resetting handlersRegistered lets the next ensureConnected register handlers on its new hub.
     */
    fun disconnect() {
        runCatching { connection?.stop()?.blockingAwait() }
        connection = null
        handlersRegistered.set(false)
        _connected.value = false
    }

    /**
     * Blocks until the hub call ends, with no timeout, and wraps any error like the request
     * methods do.
     */
    private fun invokeOrThrow(method: String, vararg args: Any?) {
        val hub = connection ?: throw IOException("Нет связи с чатом. Проверьте интернет")
        try {
            hub.invoke(method, *args).blockingAwait()
        } catch (e: Exception) {
            throw IOException(friendlyNetworkMessage(e), e)
        }
    }

    /**
     * Joins the error and cause messages with a space so that a hub error wrapped in another
     * exception still matches; a missing message counts as empty and falls through to the default.
     */
    private fun friendlyNetworkMessage(error: Throwable): String {
        val msg = buildString {
            append(error.message.orEmpty())
            error.cause?.message?.let { append(' ').append(it) }
        }
        // Checks run in order and the first match wins, all case-insensitive except the digits
        // 401; for example, a message holding both failed to connect and 401 maps to the network
        // message, because that check comes first.
        return when {
            msg.contains("Unsupported reaction", ignoreCase = true) -> "Эта реакция не поддерживается"
            msg.contains("Select at least one option", ignoreCase = true) -> "Выберите хотя бы один вариант"
            msg.contains("Only one option is allowed", ignoreCase = true) -> "Можно выбрать только один вариант"
            msg.contains("Poll needs at least 2 options", ignoreCase = true) -> "Нужно минимум 2 варианта ответа"
            msg.contains("Poll question is required", ignoreCase = true) -> "Введите вопрос опроса"
            msg.contains("Only the author can edit", ignoreCase = true) -> "Редактировать можно только свои сообщения"
            msg.contains("Only the author can delete", ignoreCase = true) -> "Удалить можно только свои сообщения"
            msg.contains("Cannot edit a deleted message", ignoreCase = true) -> "Нельзя редактировать удалённое сообщение"
            msg.contains("This message type cannot be edited", ignoreCase = true) -> "Этот тип сообщения нельзя редактировать"
            msg.contains("Message text is required", ignoreCase = true) -> "Введите текст сообщения"
            msg.contains("Message is too long", ignoreCase = true) -> "Сообщение слишком длинное"
            msg.contains("Cannot edit messages in this chat", ignoreCase = true) -> "В этом чате нельзя редактировать сообщения"
            msg.contains("Cannot delete messages in this chat", ignoreCase = true) -> "В этом чате нельзя удалять сообщения"
            msg.contains("Не удалось переслать", ignoreCase = true) -> "Не удалось переслать сообщение"
            msg.contains("Only the author can view readers", ignoreCase = true) -> "Список прочтений доступен только автору"
            msg.contains("Cannot pin messages in this chat", ignoreCase = true) -> "В этом чате нельзя закреплять сообщения"
            msg.contains("Cannot unpin messages in this chat", ignoreCase = true) -> "В этом чате нельзя откреплять сообщения"
            msg.contains("Video note attachment is required", ignoreCase = true) -> "Не удалось прикрепить видеосообщение"
            msg.contains("Voice attachment is required", ignoreCase = true) -> "Не удалось прикрепить голосовое"
            msg.contains("Attachment url is invalid", ignoreCase = true) -> "Некорректное вложение"
            // Host-resolution and connect failures share one connectivity message.
            msg.contains("Unable to resolve host", ignoreCase = true) ||
                msg.contains("failed to connect", ignoreCase = true) -> "Нет связи с сервером. Проверьте интернет и попробуйте снова"
            msg.contains("timeout", ignoreCase = true) -> "Превышено время ожидания ответа. Попробуйте ещё раз"
            // Checked after timeout, so a text containing both timeout and 401 is reported as a
            // timeout.
            msg.contains("401") || msg.contains("Unauthorized", ignoreCase = true) -> "Сессия истекла. Войдите снова"
            else -> "Нет связи с чатом. Проверьте интернет"
        }
    }
}
