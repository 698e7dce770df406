/*
 * Supplies the chat screen's message list as a function object that the lazy list calls with its
 * LazyListScope. It registers one row per entry of shownMessages and renders each row through
 * MessageItem, which receives the row index. The builder keeps no state of its own. Every State
 * and MutableState it receives belongs to the caller, so writes that MessageItem makes to
 * selection, input, forward, preview, report or comment targets reach the screen that owns them.
 * The message list is captured when the builder is constructed, so showing a different list needs
 * a new builder.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taltetro.app.data.BridgeApi
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope

/**
 * Emits one lazy list row per shown message. Every state holder is handed to MessageItem as
 * is, along with the whole list.
 */
internal class ChatMessageListBuilder(
    private val shownMessages: List<Message>,
    private val revokedIDs: State<Map<String, Boolean>>,
    private val deletedIDs: State<Set<String>>,
    private val selMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val myUserID: String,
    private val imToken: String,
    private val vm: ChatViewModel,
    private val canCall: Boolean,
    private val isGroupChat: Boolean,
    private val isAdmin: Boolean,
    private val edits: State<Map<String, String>>,
    private val secretTexts: State<Map<String, String>>,
    private val readIDs: State<Set<String>>,
    private val failedIDs: State<Set<String>>,
    private val reactions: State<Map<String, Map<String, Set<String>>>>,
    private val cmtCounts: State<Map<String, Int>>,
    private val commentsFor: MutableState<String?>,
    private val scope: CoroutineScope,
    private val bridge: BridgeApi,
    private val context: Context,
    private val input: MutableState<String>,
    private val forwardMsg: MutableState<Message?>,
    private val previewImage: MutableState<String?>,
    private val previewVideo: MutableState<String?>,
    private val reportTarget: MutableState<Message?>,
    private val reportOpen: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * The count, the key function and the content type function all read the same shownMessages
     * list, so every index the lazy list passes to them falls within that list.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // IndexedItemKey passes each index and its message to MessageKeyLambda. The values it
        // produces must be unique across the list, because the lazy list rejects duplicate keys.
        lazyColumn.items(
            count = shownMessages.size,
            key = IndexedItemKey(MessageKeyLambda, shownMessages),
            contentType = IndexedItemContentType(shownMessages),
        ) { index ->
            MessageItem(
                shownMessages,
                index,
                shownMessages,
                revokedIDs,
                deletedIDs,
                selMode,
                selected,
                myUserID,
                imToken,
                vm,
                canCall,
                isGroupChat,
                isAdmin,
                edits,
                secretTexts,
                readIDs,
                failedIDs,
                reactions,
                cmtCounts,
                commentsFor,
                scope,
                bridge,
                context,
                input,
                forwardMsg,
                previewImage,
                previewVideo,
                reportTarget,
                reportOpen,
            )
        }
    }
}
