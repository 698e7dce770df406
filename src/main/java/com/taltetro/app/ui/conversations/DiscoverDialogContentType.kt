/*
 * Turns a function that picks a content type from a directory item into one that takes a list
 * index, by looking the item up in items.
 */
package com.taltetro.app.ui.conversations

class DiscoverDialogContentType(
    private val contentType: Function1<com.taltetro.app.data.BridgeApi.DirectoryItem, Any?>,
    private val items: List<com.taltetro.app.data.BridgeApi.DirectoryItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        return contentType(item)
    }
}
