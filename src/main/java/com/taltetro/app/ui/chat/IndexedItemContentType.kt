package com.taltetro.app.ui.chat

import io.openim.android.sdk.models.Message

// Every item shares the same (null) content type.
internal class IndexedItemContentType(
    private val items: List<Message>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range index, as IndexedItemKey does.
        items[i]
        return null
    }
}
