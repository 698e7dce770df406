package com.taltetro.app.ui.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.ConversationInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The conversation list of the Chats tab. It reloads the whole list whenever IM reports a changed
 * conversation or a new message, because those events carry only the changed part.
 */
class ConversationsViewModel : ViewModel() {
    private val _conversations = MutableStateFlow<List<ConversationInfo>>(emptyList())
    val conversations: StateFlow<List<ConversationInfo>> = _conversations

    // True until the first load ends, so the list shows skeleton rows meanwhile.
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    init {
        viewModelScope.launch { IM.conversationChanges.collect { refresh() } }
        viewModelScope.launch { IM.newMessages.collect { refresh() } }
    }

    fun refresh() {
        viewModelScope.launch {
            // IM gives them pinned first, then by latest message.
            runCatching { IM.conversations() }.onSuccess { _conversations.value = it }
            _loading.value = false
        }
    }

    fun togglePin(c: ConversationInfo) {
        viewModelScope.launch { runCatching { IM.pinConversation(c.conversationID, !c.isPinned) }; refresh() }
    }

    // recvMsgOpt 0 receives and notifies; any other value is muted.
    fun toggleMute(c: ConversationInfo) {
        viewModelScope.launch { runCatching { IM.muteConversation(c.conversationID, c.recvMsgOpt == 0) }; refresh() }
    }

    fun delete(c: ConversationInfo) {
        viewModelScope.launch { runCatching { IM.deleteConversation(c.conversationID) }; refresh() }
    }
}
