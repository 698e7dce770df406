/*
 * Adapts a key function that takes an index and a message into the index-only key lambda a lazy
 * list expects.
 */
package com.taltetro.app.ui.chat

import io.openim.android.sdk.models.Message

internal class IndexedItemKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
