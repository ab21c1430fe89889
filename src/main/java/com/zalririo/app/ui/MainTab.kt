/*
 * Seven main tabs, each carrying its Russian display title.
 */
package com.zalririo.app.ui

enum class MainTab(val title: String) {
    Location("Карта"),
    Chats("Чаты"),
    Friends("Друзья"),
    More("Ещё"),
    Events("Мероприятия"),
    Settings("Настройки"),
    Profile("Профиль")
}
