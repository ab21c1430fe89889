package com.zalririo.app.ui

// Ключ элемента ленивого списка по его индексу.
internal class ChatListItemKey(
        private val key: (Any?) -> Any?,
        private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's key; the index must be inside items.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
