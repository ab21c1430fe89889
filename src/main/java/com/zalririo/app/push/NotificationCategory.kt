/*
 * Lists the switchable notification categories. Each one pairs the SharedPreferences key that
 * NotificationPreferences reads and writes with a label and description for display.
 */
package com.zalririo.app.push

/**
 * If a `prefsKey` changes, the stored choice under the old key is lost and the category falls back
 * to enabled.
 */
enum class NotificationCategory(
    val prefsKey: String,
    val label: String,
    val description: String,
) {
    Chat(
        "notify_chat",
        "Сообщения в чатах",
        "Новые сообщения от друзей и групп",
    ),
    FriendRequest(
        "notify_friend_request",
        "Заявки в друзья",
        "Когда кто-то хочет добавить вас",
    ),
    Sos(
        "notify_sos",
        "SOS-сигналы",
        "Экстренные оповещения от друзей",
    ),
    Geofence(
        "notify_geofence",
        "Геозоны",
        "Вход и выход друзей из ваших зон",
    ),
    Event(
        "notify_event",
        "Мероприятия",
        "Приглашения и напоминания о встречах",
    ),
}
