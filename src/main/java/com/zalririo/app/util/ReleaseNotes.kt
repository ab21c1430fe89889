/*
 * Holds the app's release history as an in-memory table of notes. Each note has an integer
 * versionCode, a display versionName, a list of user-facing change lines and an optional critical
 * flag. Every query reads the single private list, so its contents and order are the only state,
 * and nothing here is cached or changed after it is built. Callers that track the last versionCode
 * a user has seen pass it to notesSince to get the entries added since then, oldest first.
 * allNotes gives the full history newest first, exact lookups by versionCode back the critical
 * check, and currentVersionCode supplies a hard-coded number that matches the newest entry.
 */
package com.zalririo.app.util

/**
 * Kotlin initializes this object once, on first access, so the list below is built a single time
 * and shared by every caller of these functions.
 */
object ReleaseNotes {

    /**
     * Entries are written newest first: versionCode falls by one per entry from 60 down to 1,
     * while versionName rises alongside it. No method depends on this written order, because each
     * one either sorts or searches by versionCode, so a new note can be inserted anywhere. Keeping
     * the newest at the top just mirrors what allNotes returns. versionCode must be unique.
     * noteForVersionCode returns the first match in list order, so a duplicate would be hidden
     * from lookups but would still appear twice in notesSince and allNotes. Only the versionCode
     * 35 entry passes isCritical explicitly, and every other entry takes whatever default
     * ReleaseNote declares.
     */
    private val all = listOf(
        ReleaseNote(
            versionCode = 60,
            versionName = "0.8.0",
            changes = listOf(
                "Мероприятия: создавайте встречи с друзьями — время, место на карте, приглашения",
                "RSVP: «Иду / Может быть / Не смогу» и сводка участников",
                "Маркеры мероприятий на карте и маршрут до места",
                "Push-приглашения и напоминание за час до начала",
                "Выбор места мероприятия: удобная карта и заметный маркер точки",
                "Копирование текста сообщения из меню (долгое нажатие)",
                "Голосовые не запускаются при смене скорости на другом сообщении",
                "Голосовое продолжает играть после выхода из чата",
            ),
        ),
        ReleaseNote(
            versionCode = 59,
            versionName = "0.7.1",
            changes = listOf(
                "Расшифровка голосовых в текст прямо на телефоне (бесплатно, офлайн)",
                "Отложенная отправка сообщений: выберите дату и время",
                "Галерея медиа чата: фото, видео и голосовые",
                "Добавление участников в группу и статус «в сети»",
            ),
        ),
        ReleaseNote(
            versionCode = 58,
            versionName = "0.7.0",
            changes = listOf(
                "Новый облик ZalriRio: изумруд и охра, тёплый фон, шрифты Fraunces и Source Sans",
                "Навигация: Карта · Чаты · Друзья · Ещё (профиль и настройки в «Ещё»)",
                "Карта на весь экран с плавающими фильтрами и действиями",
                "Список чатов в более тёплом мессенджерном стиле",
            ),
        ),
        ReleaseNote(
            versionCode = 57,
            versionName = "0.6.0",
            changes = listOf(
                "Режимы видимости локации: всем друзьям / выбранным / выкл + пауза",
                "Плавные маркеры на карте и кластеры при отдалении",
                "Фильтры карты: все / онлайн / избранные друзья",
                "Геозоны на карте, редактирование и push «друг рядом / ушёл»",
                "Таймлайн трека за сутки и маршрут до друга из карт",
            ),
        ),
        ReleaseNote(
            versionCode = 56,
            versionName = "0.5.0",
            changes = listOf(
                "Персональные ссылки-приглашения friendmap.example/i/… и deep link в приложение",
                "QR «добавить меня» в профиле и шаринг приглашения",
                "Онбординг после регистрации: друзья → локация → чат",
                "Пустые состояния с кнопками «Пригласить друга»",
                "Push, когда друг присоединился по вашей ссылке",
            ),
        ),
        ReleaseNote(
            versionCode = 55,
            versionName = "0.4.10",
            changes = listOf(
                "Видеосообщения: правильные пропорции в кружке, увеличение по тапу и ползунок перемотки",
            ),
        ),
        ReleaseNote(
            versionCode = 54,
            versionName = "0.4.9",
            changes = listOf(
                "Исправлены видеосообщения-кружочки: отображаются кругом и открываются по нажатию",
            ),
        ),
        ReleaseNote(
            versionCode = 53,
            versionName = "0.4.8",
            changes = listOf(
                "Видеосообщения-кружочки: запись с камеры и просмотр в чате, как в Telegram",
            ),
        ),
        ReleaseNote(
            versionCode = 52,
            versionName = "0.4.7",
            changes = listOf(
                "Улучшен зум фото в чате: pinch и двойной тап работают стабильнее",
            ),
        ),
        ReleaseNote(
            versionCode = 51,
            versionName = "0.4.6",
            changes = listOf(
                "При догрузке старых сообщений больше нет ложной ошибки и скачка к концу чата",
            ),
        ),
        ReleaseNote(
            versionCode = 50,
            versionName = "0.4.5",
            changes = listOf(
                "Исправлена ошибка при подгрузке более ранних сообщений в чате",
            ),
        ),
        ReleaseNote(
            versionCode = 49,
            versionName = "0.4.4",
            changes = listOf(
                "Исправлена подгрузка более ранних сообщений при прокрутке чата вверх",
            ),
        ),
        ReleaseNote(
            versionCode = 48,
            versionName = "0.4.3",
            changes = listOf(
                "Голосовые как в Telegram: зажать mic — запись, отпустить — отправить, вверх — закрепить, влево — отмена",
            ),
        ),
        ReleaseNote(
            versionCode = 47,
            versionName = "0.4.2",
            changes = listOf(
                "У своих сообщений можно посмотреть, кто прочитал",
                "Сообщение можно закрепить — оно показывается сверху чата",
                "При записи голосового: волна звука и свайп влево для отмены",
            ),
        ),
        ReleaseNote(
            versionCode = 46,
            versionName = "0.4.1",
            changes = listOf(
                "Если фото не отправилось, можно повторить отправку одним нажатием",
                "В галерее чата зум жестами не мешает листать фото",
                "Можно отключить уведомления для отдельного чата",
            ),
        ),
        ReleaseNote(
            versionCode = 45,
            versionName = "0.4.0",
            changes = listOf(
                "В чате подгружается более ранняя история при прокрутке вверх",
                "Поиск надёжнее открывает старые сообщения и подсвечивает совпадения",
                "Фото перед отправкой сильнее сжимаются, виден прогресс загрузки",
                "В списке чатов виден черновик неотправленного сообщения",
            ),
        ),
        ReleaseNote(
            versionCode = 44,
            versionName = "0.3.32",
            changes = listOf(
                "В панели смайликов появилась кнопка стирания",
            ),
        ),
        ReleaseNote(
            versionCode = 43,
            versionName = "0.3.31",
            changes = listOf(
                "Можно искать сообщения по всем чатам",
            ),
        ),
        ReleaseNote(
            versionCode = 42,
            versionName = "0.3.30",
            changes = listOf(
                "У голосовых можно менять скорость: 1x, 1.5x и 2x",
            ),
        ),
        ReleaseNote(
            versionCode = 41,
            versionName = "0.3.29",
            changes = listOf(
                "К фото можно добавить текст и отправить вместе",
                "Можно выбрать несколько сообщений для удаления или пересылки",
            ),
        ),
        ReleaseNote(
            versionCode = 40,
            versionName = "0.3.28",
            changes = listOf(
                "При появлении обновления приложение определяет, критичное оно или нет",
                "О критическом обновлении показывается отдельное предупреждение",
            ),
        ),
        ReleaseNote(
            versionCode = 39,
            versionName = "0.3.27",
            changes = listOf(
                "У голосовых сообщений появился ползунок перемотки",
                "После окончания голосового автоматически играет следующее",
            ),
        ),
        ReleaseNote(
            versionCode = 38,
            versionName = "0.3.26",
            changes = listOf("Улучшено качество записи голосовых сообщений"),
        ),
        ReleaseNote(
            versionCode = 37,
            versionName = "0.3.25",
            changes = listOf("В галерее фото снова работают свайпы влево и вправо"),
        ),
        ReleaseNote(
            versionCode = 36,
            versionName = "0.3.24",
            changes = listOf("В сообщении с несколькими фото можно открыть и листать галерею"),
        ),
        ReleaseNote(
            versionCode = 35,
            versionName = "0.3.23",
            changes = listOf(
                "Исправлено сворачивание приложения при открытии вкладки «Чаты»",
            ),
            isCritical = true,
        ),
        ReleaseNote(
            versionCode = 34,
            versionName = "0.3.22",
            changes = listOf(
                "Можно пересылать сообщения в другие чаты",
                "В одном сообщении можно отправить до 10 фото",
            ),
        ),
        ReleaseNote(
            versionCode = 33,
            versionName = "0.3.21",
            changes = listOf(
                "В чате видно, когда собеседник печатает или записывает голосовое",
                "Неотправленный текст сохраняется как черновик при выходе из чата",
                "Убрано краткое мигание дубля при отправке сообщения",
            ),
        ),
        ReleaseNote(
            versionCode = 32,
            versionName = "0.3.20",
            changes = listOf(
                "Исправлена отправка сообщений: больше не пропадают из чата и не дублируются после перезапуска",
            ),
        ),
        ReleaseNote(
            versionCode = 31,
            versionName = "0.3.19",
            changes = listOf(
                "Больше стикеров и они крупнее в чате",
                "Можно редактировать свои сообщения — виден значок и время правки",
                "Можно удалять свои сообщения; в выгрузке данных они остаются с пометкой",
            ),
        ),
        ReleaseNote(
            versionCode = 30,
            versionName = "0.3.18",
            changes = listOf(
                "Больше статусов в профиле: на работе, гуляю, спорт, учёба, не беспокоить и другие",
            ),
        ),
        ReleaseNote(
            versionCode = 29,
            versionName = "0.3.17",
            changes = listOf(
                "В открытом чате новые сообщения появляются сразу, без выхода из переписки",
            ),
        ),
        ReleaseNote(
            versionCode = 28,
            versionName = "0.3.16",
            changes = listOf(
                "В списке чатов появилось «Избранное» — чат с собой для заметок и закладок",
            ),
        ),
        ReleaseNote(
            versionCode = 27,
            versionName = "0.3.15",
            changes = listOf(
                "Можно выбрать статус: дома, занят или в пути — его видят друзья",
                "Больше реакций на сообщения и стикеры в чате",
                "В админ-панели появились метрики: онлайн, DAU, Live и сообщения за день",
                "У друга на карточке видно расстояние и примерное время в пути, есть кнопка «Маршрут»",
                "В чате можно отправлять голосовые сообщения",
            ),
        ),
        ReleaseNote(
            versionCode = 26,
            versionName = "0.3.14",
            changes = listOf(
                "В чатах можно создавать опросы с одним или несколькими вариантами ответа",
                "В системном чате ZalriRio появляются опросы из админ-панели — можно голосовать",
                "Ссылки на APK в чате ZalriRio скачиваются и устанавливаются прямо из приложения",
                "Галочки статуса сообщений стали компактнее",
                "Поле ввода в чате стало шире: фото и опрос в меню «+»",
                "В настройках можно включать и выключать типы уведомлений",
                "Добавлены цветовые схемы «Сирень» и «Океан»",
            ),
        ),
        ReleaseNote(
            versionCode = 25,
            versionName = "0.3.13",
            changes = listOf(
                "Список чатов можно обновить свайпом сверху вниз",
                "Вход и регистрация разнесены по вкладкам",
                "В чате на клавиатуре снова есть кнопка абзаца; отправка — кнопкой рядом с полем",
                "При выборе фото для аватара можно обрезать кадр под кружок",
                "Панель реакций на сообщения можно прокручивать",
            ),
        ),
        ReleaseNote(
            versionCode = 24,
            versionName = "0.3.12",
            changes = listOf(
                "Приложение само предложит скачать новую версию, если она доступна",
                "Приглашение друзей из Telegram содержит прямую ссылку на установку APK",
            ),
        ),
        ReleaseNote(
            versionCode = 23,
            versionName = "0.3.11",
            changes = listOf(
                "Live-режим обновляет локацию каждые 20 секунд",
                "В автоотправке отдельно можно выбрать интервал 1 минута",
            ),
        ),
        ReleaseNote(
            versionCode = 22,
            versionName = "0.3.10",
            changes = listOf(
                "Виджет «Где друзья» на домашнем экране: мини-карта, точки друзей и кнопка «Поделиться сейчас»",
            ),
        ),
        ReleaseNote(
            versionCode = 21,
            versionName = "0.3.9",
            changes = listOf(
                "В чате можно отправлять фото",
                "Ответ на сообщение: свайп в сторону, противоположную пузырьку",
                "Нажмите на цитату ответа — чат прокрутится к исходному сообщению",
                "Нажмите на фото в чате, чтобы открыть, сохранить или поделиться",
                "Кнопка прокрутки чата вниз и увеличение фото жестом pinch",
            ),
        ),
        ReleaseNote(
            versionCode = 20,
            versionName = "0.3.8",
            changes = listOf(
                "Клавиатура в чате больше не сворачивается после отправки сообщения",
                "В уведомлениях чата видно несколько непрочитанных сообщений, а не только последнее",
                "Карта снова на весь экран: геозоны и трек открываются из кнопок сверху",
            ),
        ),
        ReleaseNote(
            versionCode = 19,
            versionName = "0.3.7",
            changes = listOf(
                "Геозоны: уведомления, когда друг прибыл или уехал из выбранного места",
                "Создание и удаление зон на вкладке «Местоположение»",
                "Трек перемещений за 24 часа на карте (свой или друга)",
                "Офлайн-очередь: локация и сообщения чата уходят на сервер после восстановления сети",
            ),
        ),
        ReleaseNote(
            versionCode = 18,
            versionName = "0.3.6",
            changes = listOf(
                "Live-режим: автоотправка локации каждую минуту",
                "Карта друзей обновляется автоматически, пока открыта вкладка «Местоположение»",
                "Кнопка SOS: срочный сигнал друзьям с вашими координатами",
            ),
        ),
        ReleaseNote(
            versionCode = 17,
            versionName = "0.3.5",
            changes = listOf(
                "Приложение не вылетает при недоступном сервере — показывается сообщение об ошибке",
                "Чат сам переподключается после восстановления сети",
            ),
        ),
        ReleaseNote(
            versionCode = 16,
            versionName = "0.3.4",
            changes = listOf(
                "Исправлено время в push-уведомлениях (больше не залипает старое «1906»)",
            ),
        ),
        ReleaseNote(
            versionCode = 15,
            versionName = "0.3.3",
            changes = listOf(
                "Время в чате отображается читаемо (больше не сливается в «1906»)",
            ),
        ),
        ReleaseNote(
            versionCode = 14,
            versionName = "0.3.2",
            changes = listOf(
                "Время в чате и уведомлениях больше не выглядит как «1906»",
                "Исправлен текст объявлений о новой версии (кодировка)",
            ),
        ),
        ReleaseNote(
            versionCode = 13,
            versionName = "0.3.1",
            changes = listOf(
                "Карта сохраняет позицию при переключении вкладок",
                "Кнопка «Моё местоположение» без отправки друзьям",
                "Исправлены странные даты и время в чате",
            ),
        ),
        ReleaseNote(
            versionCode = 12,
            versionName = "0.3.0",
            changes = listOf(
                "Скачивание копии своих данных из профиля",
                "Удаление аккаунта с обезличиванием сообщений",
            ),
        ),
        ReleaseNote(
            versionCode = 11,
            versionName = "0.2.9",
            changes = listOf(
                "Политика обработки персональных данных на сайте",
                "Согласие с политикой при создании аккаунта",
                "Ссылка на политику в настройках приложения",
            ),
        ),
        ReleaseNote(
            versionCode = 10,
            versionName = "0.2.8",
            changes = listOf(
                "В шапке личного чата видно, когда друг был в приложении",
                "Понятные сообщения об ошибках вместо технических текстов",
            ),
        ),
        ReleaseNote(
            versionCode = 9,
            versionName = "0.2.7",
            changes = listOf(
                "Карта центрируется на друге при выборе в списке и по метке",
                "Аватары друзей вместо стандартных маркеров на карте",
                "Кнопка «показать пароль» при входе",
                "Шапка чата остаётся видимой при открытой клавиатуре",
                "Исправлено центрирование карты при выборе друга в списке",
                "Карта открывается только по кнопке «Показать на карте»",
                "Просмотр фото друга по нажатию на аватар",
                "Удаление друга — долгим нажатием на карточку",
            ),
        ),
        ReleaseNote(
            versionCode = 8,
            versionName = "0.2.6",
            changes = listOf(
                "Push при входящей заявке в друзья",
                "Удаление друга и отклонение заявки",
                "Настройка: кому из друзей видна ваша локация",
                "Автоотправка местоположения с выбором интервала",
                "Исправлено долгое нажатие для реакций на сообщения",
            ),
        ),
        ReleaseNote(
            versionCode = 7,
            versionName = "0.2.5",
            changes = listOf(
                "Раздел «Настройки»: тема оформления, обратная связь и «О нас»",
                "Смена темы: системная, светлая или тёмная",
                "Форма обратной связи для сообщений администратору",
            ),
        ),
        ReleaseNote(
            versionCode = 6,
            versionName = "0.2.4",
            changes = listOf(
                "Нижнее меню: Чаты, Друзья, Местоположение, О приложении, Профиль",
                "Отдельный экран «О приложении» с версией и списком изменений",
            ),
        ),
        ReleaseNote(
            versionCode = 5,
            versionName = "0.2.3",
            changes = listOf(
                "Push-уведомления о новых сообщениях в чате",
                "Исправлен вылет при открытии чата ZalriRio со ссылками",
            ),
        ),
        ReleaseNote(
            versionCode = 4,
            versionName = "0.2.2",
            changes = listOf(
                "Назад с профиля и чатов возвращает на предыдущий экран",
                "Двойное «Назад» на главной, чтобы свернуть приложение",
                "Выбор: посмотреть фото профиля или выбрать новое",
                "Ссылки в сообщениях чата можно открыть нажатием",
            ),
        ),
        ReleaseNote(
            versionCode = 3,
            versionName = "0.2.1",
            changes = listOf(
                "Реакции на сообщения в чате (долгое нажатие)",
            ),
        ),
        ReleaseNote(
            versionCode = 2,
            versionName = "0.2.0",
            changes = listOf(
                "Системный чат ZalriRio с объявлениями (только чтение)",
                "Сброс пароля через Telegram",
                "Экран «Что нового» при обновлении",
            ),
        ),
        ReleaseNote(
            versionCode = 1,
            versionName = "0.1.0",
            changes = listOf(
                "Чаты с друзьями и в группах",
                "Статусы доставки и прочтения сообщений",
                "Смайлики в переписке",
                "Просмотр участников группового чата",
                "Приглашения друзей по ссылке friendmap.example",
                "Новая иконка приложения",
            ),
        ),
    )

    /**
     * Returns the notes strictly newer than lastSeenVersionCode, sorted ascending so the oldest
     * unseen release comes first. The comparison is strict, so the version already seen is left
     * out. For example, with lastSeenVersionCode 57 the filter keeps 58, 59 and 60 and returns
     * them in that order. Any value at or above the newest code, such as 60, yields an empty list,
     * while 0 or a negative value yields the whole history from 1 to 60. Filtering runs before
     * sorting, so only the kept entries get sorted.
     */
    fun notesSince(lastSeenVersionCode: Int): List<ReleaseNote> =
        all.filter { it.versionCode > lastSeenVersionCode }.sortedBy { it.versionCode }

    /**
     * Sorts descending by versionCode instead of returning the list as written, so the
     * newest-first order holds even if an entry is added out of place. The result is a new list
     * from sortedByDescending, and because the sort is stable, duplicates of one code would keep
     * their written order.
     */
    fun allNotes(): List<ReleaseNote> =
        all.sortedByDescending { it.versionCode }

    /**
     * Does a linear search for an exact versionCode match and returns null when no entry has that
     * code, for example 0 or 61. If codes were duplicated, the entry that appears earliest in the
     * list would win.
     */
    fun noteForVersionCode(versionCode: Int): ReleaseNote? =
        all.find { it.versionCode == versionCode }

    /**
     * Collapses the nullable lookup to a plain Boolean. An unknown versionCode gives null, and
     * null == true is false, so unknown versions count as non-critical. isCriticalRelease(35)
     * returns true because that entry sets isCritical, and for any other listed code the answer
     * comes from ReleaseNote's default.
     */
    fun isCriticalRelease(versionCode: Int): Boolean =
        noteForVersionCode(versionCode)?.isCritical == true

    /**
     * Returns a literal rather than reading it from the list, so the value stays at 60 until it is
     * edited by hand. It equals the highest versionCode in the table, which makes
     * notesSince(currentVersionCode()) empty and makes noteForVersionCode(currentVersionCode())
     * return the 0.8.0 entry. If a note with a higher code is added while this number stays the
     * same, that note will show up in notesSince(currentVersionCode()).
     */
    fun currentVersionCode(): Int = 60
}
