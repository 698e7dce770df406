/*
 * Adds one lazy row for each conversation in the current state list, keyed by conversation ID.
 */
package com.taltetro.app.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.ConversationInfo

internal fun LazyListScope.forwardDialogItems(
    conversations: MutableState<List<ConversationInfo>>,
    onPick: (ConversationInfo) -> Unit,
) {
    val items = conversations.value
    // ID keys keep each row's state tied to its conversation when the list reorders. Duplicate IDs
    // make Compose throw.
    items(
        items.size,
        key = { index -> items[index].conversationID },
    ) { index ->
        ForwardConversationRow(items[index], onPick)
    }
}
