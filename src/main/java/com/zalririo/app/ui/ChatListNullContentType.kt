package com.zalririo.app.ui

// Тип содержимого по умолчанию для элементов ленивого списка.
internal object ChatListNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
