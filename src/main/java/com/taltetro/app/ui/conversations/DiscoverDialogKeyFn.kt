/*
 * A singleton that returns a directory item's groupID as its String key.
 */
package com.taltetro.app.ui.conversations

data object DiscoverDialogKeyFn : Function1<com.taltetro.app.data.BridgeApi.DirectoryItem, String> {
    override fun invoke(item: com.taltetro.app.data.BridgeApi.DirectoryItem) = item.groupID
}
