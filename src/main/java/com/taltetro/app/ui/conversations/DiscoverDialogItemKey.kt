/*
 * Turns a key function on directory items into one that takes a list index, by looking the item up
 * in items.
 */
package com.taltetro.app.ui.conversations

class DiscoverDialogItemKey(
    private val key: Function1<com.taltetro.app.data.BridgeApi.DirectoryItem, Any?>,
    private val items: List<com.taltetro.app.data.BridgeApi.DirectoryItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
