/*
 * Turns failures from Retrofit calls, sockets and other code into one short Russian message for
 * the user, and classifies failures as unauthorized or network-related. message dispatches on the
 * exception type. HTTP errors go through httpMessage, which first pulls a detail string out of the
 * JSON error body via parseDetail and falls back to a per-status text only when none is found.
 * Most free text, whether a server detail or an exception message, is matched against
 * detailTranslations by translateKnownPhrase. Otherwise it is shown only if it contains Cyrillic
 * and passes the isTechnical filter. The object holds no mutable state, so its methods can be
 * called in any order.
 */
package com.zalririo.app.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ApiErrorMapper {

    /**
     * Shared parser that parseDetail uses to read the error body into ApiErrorResponse.
     */
    private val gson = Gson()

    /**
     * Fallback whenever no rule produces a specific text: blank input, technical-looking text,
     * unknown English text, or an HTTP status the table does not list.
     */
    private const val GENERIC =
        "Не удалось выполнить действие. Попробуйте позже"

    /**
     * Returned for ConnectException and UnknownHostException, and for IOException messages that
     * are blank or look like transport noise.
     */
    private const val NETWORK =
        "Нет связи с сервером. Проверьте интернет и попробуйте снова"

    /**
     * Returned by httpMessage for any 5xx status whose body carries no usable detail.
     */
    private const val SERVER =
        "Сервер временно недоступен. Попробуйте позже"

    /**
     * Maps exact server detail texts to user-facing Russian. translateKnownPhrase tries an exact
     * key first, then scans entries in declaration order for the first key contained in the text.
     * So when one key is a prefix of another, the longer one must stay above it: "Reset code is
     * invalid or expired" precedes "Reset code is invalid" and therefore wins for text containing
     * both.
     */
    private val detailTranslations = mapOf(
        "Invalid credentials" to "Неверный логин или пароль",
        "Username already taken" to "Это имя пользователя уже занято",
        "Username is required" to "Укажите имя пользователя",
        "User not found" to "Пользователь не найден",
        "Cannot add yourself" to "Нельзя добавить себя в друзья",
        "Friendship already exists" to "Вы уже связаны с этим пользователем",
        "Invite already used" to "Вы уже использовали это приглашение",
        "Invite not found" to "Приглашение не найдено",
        "Invite code is invalid" to "Некорректный код приглашения",
        "Request not found" to "Заявка не найдена",
        "Friendship not found" to "Дружба не найдена",
        "Avatar file is empty" to "Файл аватара пустой",
        "Avatar file is too large" to "Файл аватара слишком большой",
        "Current password is incorrect" to "Неверный текущий пароль",
        "Password must be at least 6 characters" to "Пароль должен быть не короче 6 символов",
        "Telegram username is invalid" to "Некорректный Telegram username",
        "Telegram account already linked" to "Этот Telegram уже привязан к другому аккаунту",
        "Telegram user not found in ZalriRio" to "Пользователь с таким Telegram ещё не в ZalriRio",
        "Cannot chat with yourself" to "Нельзя открыть чат с самим собой",
        "User is not an accepted friend" to "Пользователь не в списке друзей",
        "Group title is required" to "Укажите название группы",
        "Add at least one friend to the group" to "Добавьте хотя бы одного друга",
        "All members must be accepted friends" to "Все участники должны быть друзьями",
        "Message text is required" to "Введите текст сообщения",
        "Message is too long" to "Сообщение слишком длинное",
        "Not a chat member" to "Вы не участник этого чата",
        "Telegram is not linked to this account" to "К аккаунту не привязан Telegram",
        "Telegram username does not match account" to "Telegram не совпадает с аккаунтом",
        "Open Telegram bot and send /start first" to "Сначала напишите боту в Telegram команду /start",
        "Reset code is invalid or expired" to "Код неверный или истёк",
        "Reset code is invalid" to "Введите 6-значный код",
        "Failed to send Telegram message" to "Не удалось отправить сообщение в Telegram",
        "Telegram bot is not configured" to "Бот для сброса пароля не настроен на сервере",
        "Account is blocked" to "Аккаунт заблокирован",
        "Account is deleted" to "Аккаунт удалён",
        "Cannot delete system user" to "Системный аккаунт нельзя удалить",
        "Data export rate limit exceeded" to "Выгрузку данных можно делать не чаще одного раза в сутки. Попробуйте позже",
        "Admin access required" to "Нужны права администратора",
        "Feedback text is required" to "Введите текст сообщения",
        "Feedback text is too long" to "Сообщение слишком длинное",
        "Interval must be 0, 5, 15, 30 or 60 minutes" to "Выберите интервал: выкл, 5, 15, 30 или 60 минут",
        "Interval must be 0, 1, 5, 15, 30 or 60 minutes" to "Выберите интервал: выкл, Live, 5, 15, 30 или 60 минут",
        "Interval must be 0, 20, 60, 300, 900, 1800 or 3600 seconds" to "Выберите интервал: выкл, Live, 1, 5, 15, 30 или 60 минут",
        "Location not set" to "Местоположение ещё не отправлено",
        "Some members were not found" to "Некоторых участников не удалось найти",
        "Chat not found" to "Чат не найден",
        "Can only add members to group chats" to "Участников можно добавлять только в группу",
        "No new members to add" to "Нет новых участников для добавления",
        "Message is too long" to "Сообщение слишком длинное",
        "Scheduled time must be at least 1 minute from now" to "Укажите время хотя бы на 1 минуту позже",
        "Scheduled time is too far in the future" to "Слишком далёкая дата отправки",
        "Scheduled message not found" to "Отложенное сообщение не найдено",
        "Scheduled message already sent" to "Сообщение уже отправлено",
        "Reply target not found" to "Сообщение для ответа не найдено",
        "Invalid media kind" to "Неверный тип медиа",
        "Token is required" to "Нужен токен уведомлений",
        "Cannot send messages to this chat" to "В этот чат нельзя писать",
        "Geofence not found" to "Геозона не найдена",
        "Name must be 1–80 characters" to "Название зоны: 1–80 символов",
        "Radius must be 100, 200, 500, 1000 or 2000 meters" to "Радиус: 100, 200, 500, 1000 или 2000 м",
        "Target must be an accepted friend" to "Цель зоны должна быть другом",
        "Friend does not share location with you" to "Друг не делится с вами локацией",
        "Maximum 20 geofences per user" to "Не больше 20 геозон",
        "Maximum 50 organized events per user" to "Не больше 50 мероприятий",
        "Start time must be in the future" to "Время начала должно быть в будущем",
        "Event is cancelled" to "Мероприятие отменено",
        "Event not found" to "Мероприятие не найдено",
        "Status must be going, maybe or declined" to "Выберите: иду, может быть или не смогу",
        "Friendship not found" to "Дружба не найдена",
        "Attachment file is empty" to "Файл вложения пустой",
        "Attachment file is too large" to "Фото слишком большое (макс. 5 МБ)",
        "Video attachment is too large" to "Видеосообщение слишком большое (макс. 25 МБ)",
        "Voice attachment is too large" to "Голосовое слишком большое (макс. 10 МБ)",
        "Attachment url is invalid" to "Некорректное вложение",
        "Reply target not found" to "Сообщение для ответа не найдено",
        "Unsupported reaction" to "Эта реакция не поддерживается",
        "Message not found" to "Сообщение не найдено",
        "Unauthorized" to "Сессия истекла. Войдите снова",
    )

    /**
     * The three socket exceptions are IOException subclasses, so their branches must stay above
     * the IOException branch or they would fall into its message heuristics.
     * IllegalArgumentException and every other type go straight to friendlyOrGeneric, so only a
     * known, or a Cyrillic and non-technical, message survives.
     */
    fun message(throwable: Throwable): String = when (throwable) {
        is HttpException -> httpMessage(throwable)
        is SocketTimeoutException ->
            "Превышено время ожидания ответа. Попробуйте ещё раз"
        is ConnectException,
        is UnknownHostException ->
            NETWORK
        is IllegalArgumentException -> friendlyOrGeneric(throwable.message)
        is IOException -> {
            // A null message becomes empty, which fails every later check and makes the second
            // when return base, i.e. the network text.
            val msg = throwable.message.orEmpty()
            // Media size messages are already user-facing; everything else defaults to the network text
            val base = when {
                // Video and voice texts are kept as the base so the final else returns them
                // unchanged, e.g. a message mentioning голосовое without the size phrase.
                msg.contains("Видеосообщение", ignoreCase = true) ||
                    msg.contains("голосовое", ignoreCase = true) ->
                    msg
                else -> NETWORK
            }
            when {
                // Texts already composed in Russian by the app pass through untouched. Otherwise
                // IOException("Voice attachment is too large") is neither blank nor noise, so
                // friendlyOrGeneric maps it to the voice size text, while IOException("failed to
                // connect to host") counts as noise and yields NETWORK.
                msg.startsWith("Не удалось") ||
                    msg.contains("слишком большое", ignoreCase = true) -> msg
                base == NETWORK && msg.isNotBlank() && !looksLikeNetworkNoise(msg) ->
                    friendlyOrGeneric(msg)
                else -> base
            }
        }
        else -> friendlyOrGeneric(throwable.message)
    }

    /**
     * Lower-cases once so all substring checks ignore case; a match keeps the IOException branch
     * on the network text instead of trying to translate the message.
     */
    private fun looksLikeNetworkNoise(text: String): Boolean {
        val lower = text.lowercase()
        return lower.contains("failed to connect") ||
            lower.contains("timeout") ||
            lower.contains("connection reset") ||
            lower.contains("unable to resolve") ||
            lower.contains("software caused connection abort")
    }

    /**
     * Only a Retrofit HTTP 401 counts; an Unauthorized text in some other exception's message does
     * not.
     */
    fun isUnauthorized(throwable: Throwable): Boolean =
        throwable is HttpException && throwable.code() == 401

    /**
     * Socket-level types are network errors outright. For other IOExceptions the own and cause
     * messages are joined and must contain none of the app's own Russian phrases, plus at least
     * one network marker or a socket-type cause. IOException("stream reset", cause =
     * SocketTimeoutException) is true, while IOException("Не удалось отправить: timeout") is
     * false. Non-IO throwables are checked only on their own message, without exclusions or cause.
     */
    fun isNetworkError(throwable: Throwable): Boolean =
        throwable is SocketTimeoutException ||
            throwable is ConnectException ||
            throwable is UnknownHostException ||
            (
                if (throwable is IOException) {
                    // Joining with a space lets one contains check cover both texts; a null cause
                    // or cause message adds nothing.
                    val full = buildString {
                        append(throwable.message.orEmpty())
                        throwable.cause?.message?.let { append(' ').append(it) }
                    }
                    // Messages composed by the app itself are never treated as network failures
                    !(
                        full.contains("Не удалось переслать", ignoreCase = true) ||
                            full.contains("Не удалось разобрать", ignoreCase = true) ||
                            full.contains("Не удалось отправить", ignoreCase = true) ||
                            full.contains("Не удалось отредактировать", ignoreCase = true) ||
                            full.contains("Не удалось удалить", ignoreCase = true) ||
                            full.contains("Не удалось обновить реакцию", ignoreCase = true) ||
                            full.contains("Не удалось отправить стикер", ignoreCase = true) ||
                            full.contains("Не удалось отправить голосовое", ignoreCase = true) ||
                            full.contains("Не удалось отправить опрос", ignoreCase = true) ||
                            full.contains("Не удалось отправить видеосообщение", ignoreCase = true) ||
                            full.contains("Не удалось проголосовать", ignoreCase = true) ||
                            full.contains("Видеосообщение слишком большое", ignoreCase = true) ||
                            full.contains("Сессия истекла", ignoreCase = true) ||
                            full.contains("Эта реакция", ignoreCase = true) ||
                            full.contains("Выберите", ignoreCase = true) ||
                            full.contains("Нужно минимум", ignoreCase = true) ||
                            full.contains("Введите", ignoreCase = true)
                        ) &&
                        (
                            full.contains("Unable to resolve host", ignoreCase = true) ||
                                full.contains("failed to connect", ignoreCase = true) ||
                                full.contains("timeout", ignoreCase = true) ||
                                full.contains("Connection closed", ignoreCase = true) ||
                                full.contains("Нет связи", ignoreCase = true) ||
                                full.contains("network", ignoreCase = true) ||
                                throwable.cause is SocketTimeoutException ||
                                throwable.cause is ConnectException ||
                                throwable.cause is UnknownHostException
                            )
                } else {
                    // Only marker words are tested here, so an IllegalStateException("network
                    // unreachable") counts as a network error.
                    val raw = throwable.message.orEmpty()
                    raw.contains("Unable to resolve host", ignoreCase = true) ||
                        raw.contains("failed to connect", ignoreCase = true) ||
                        raw.contains("timeout", ignoreCase = true) ||
                        raw.contains("Connection closed", ignoreCase = true) ||
                        raw.contains("network", ignoreCase = true)
                }
                )

    /**
     * A parsed detail always wins over the status code, so a 401 whose detail is Unauthorized
     * yields the session-expired text while a bare 401 yields the wrong-credentials text. An
     * unknown or technical detail becomes GENERIC rather than falling back to the status table.
     */
    private fun httpMessage(exception: HttpException): String {
        val detail = parseDetail(exception)
        if (detail != null) {
            return translateDetail(detail)
        }
        val code = exception.code()
        return when (code) {
            400 -> "Проверьте введённые данные и попробуйте снова"
            401 -> "Неверный логин или пароль"
            403 -> "Недостаточно прав для этого действия"
            404 -> "Данные не найдены"
            409 -> "Конфликт данных. Обновите экран и попробуйте снова"
            413 -> "Файл слишком большой"
            429 -> "Слишком много запросов. Выгрузку данных можно делать не чаще одного раза в сутки"
            in 500..599 -> SERVER
            else -> GENERIC
        }
    }

    /**
     * Order matters: a known phrase is translated even if it would look technical, then technical
     * text is hidden, and what remains is shown only if it contains Cyrillic. An untranslated
     * English message therefore becomes GENERIC.
     */
    private fun friendlyOrGeneric(raw: String?): String {
        // Null, empty and whitespace-only input return GENERIC before any lookup.
        val cleaned = raw?.trim()?.takeIf { it.isNotBlank() } ?: return GENERIC
        translateKnownPhrase(cleaned)?.let { return it }
        if (isTechnical(cleaned)) return GENERIC
        if (looksRussian(cleaned)) return cleaned
        return GENERIC
    }

    /**
     * Lookup runs on the raw detail, since translateKnownPhrase does its own trimming. Only
     * afterwards is the trimmed text checked for being blank or technical.
     */
    private fun translateDetail(detail: String): String {
        translateKnownPhrase(detail)?.let { return it }
        val trimmed = detail.trim()
        if (trimmed.isEmpty() || isTechnical(trimmed)) return GENERIC
        if (looksRussian(trimmed) && !isTechnical(trimmed)) return trimmed
        return GENERIC
    }

    /**
     * Three passes from strict to loose: exact key, key after removing a leading exception prefix,
     * then the first key contained anywhere in the text. "HubException: Chat not found" is found
     * by the second pass; "Error: Chat not found (id 5)" only by the third. Returns null when
     * nothing matches, leaving the caller's filters to decide.
     */
    private fun translateKnownPhrase(text: String): String? {
        detailTranslations[text]?.let { return it }
        // Each prefix is removed at most once and only in this order, so text starting with the
        // RuntimeException prefix still loses it when the HubException prefix is absent.
        val stripped = text
            .removePrefix("HubException: ")
            .removePrefix("java.lang.RuntimeException: ")
            .removePrefix("java.lang.Exception: ")
            .trim()
        detailTranslations[stripped]?.let { return it }
        return detailTranslations.entries.firstOrNull { text.contains(it.key) }?.value
    }

    /**
     * True if any character falls in the Unicode Cyrillic block U+0400–U+04FF; one Cyrillic letter
     * in otherwise English text is enough.
     */
    private fun looksRussian(text: String): Boolean =
        text.any { it.code in 0x0400..0x04FF }

    /**
     * Substring checks use the lower-cased copy, but the URL marker and both regexes run on the
     * original text because they depend on case. Since && binds tighter than ||, json counts only
     * together with malformed. The second regex flags all-caps names such as HTTPError, which none
     * of the substrings match.
     */
    private fun isTechnical(text: String): Boolean {
        val lower = text.lowercase()
        return lower.contains("exception") ||
            lower.contains("stacktrace") ||
            lower.contains("nullpointer") ||
            lower.contains("sql") ||
            lower.contains("sqlite") ||
            lower.contains("http failed") ||
            lower.contains("unexpected end") ||
            lower.contains("json") && lower.contains("malformed") ||
            lower.contains("at com.") ||
            lower.contains("at java.") ||
            lower.contains("at kotlin.") ||
            lower.contains("retrofit") ||
            lower.contains("okhttp") ||
            lower.contains("signalr") ||
            lower.contains("hubexception") ||
            text.contains("://") ||
            Regex("""\b[A-Z][a-zA-Z]+Exception\b""").containsMatchIn(text) ||
            Regex("""\b[A-Z]{2,}(?:Error|Exception)\b""").containsMatchIn(text)
    }

    /**
     * Tries the ApiErrorResponse model first and falls back to a manual JSON walk when its detail
     * is null or blank. Any exception, including a non-JSON body, yields null, so httpMessage uses
     * the status table.
     */
    private fun parseDetail(exception: HttpException): String? =
        try {
            // OkHttp's ResponseBody.string() consumes the body, so it is read once here and the
            // same string goes to the fallback parser.
            val body = exception.response()?.errorBody()?.string() ?: return null
            val parsed = gson.fromJson(body, ApiErrorResponse::class.java)
            parsed?.detail?.takeIf { it.isNotBlank() }
                ?: parseDetailFromJson(body)
        } catch (_: Exception) {
            null
        }

    /**
     * Accepts only a top-level JSON object whose detail is a primitive; a numeric detail comes
     * back as its string form, while an array, nested object or JSON null detail gives null.
     */
    private fun parseDetailFromJson(raw: String): String? =
        try {
            val element = JsonParser.parseString(raw)
            if (!element.isJsonObject) return null
            val obj = element.asJsonObject
            if (obj.has("detail") && obj["detail"].isJsonPrimitive) {
                obj["detail"].asString
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
}
