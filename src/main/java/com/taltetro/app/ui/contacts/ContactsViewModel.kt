package com.taltetro.app.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taltetro.app.core.L10n
import com.taltetro.app.data.ChatApi
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.UserInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Contacts tab: friends and received friend applications from IM (reloaded on every friend
 * event), and user search through the chat API with [chatToken].
 */
class ContactsViewModel(
    userID: String,
    private val chatToken: String,
) : ViewModel() {
    private val chat = ChatApi()

    private val _friends = MutableStateFlow<List<UserInfo>>(emptyList())
    val friends: StateFlow<List<UserInfo>> = _friends

    private val _applications = MutableStateFlow<List<FriendApplicationInfo>>(emptyList())
    /** Pending ones only: a handled application must not show again beside a newer one. */
    val applications: StateFlow<List<FriendApplicationInfo>> = _applications

    private val _searchResults = MutableStateFlow<List<ChatApi.FoundUser>>(emptyList())
    val searchResults: StateFlow<List<ChatApi.FoundUser>> = _searchResults

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    init {
        reload()
        viewModelScope.launch { IM.friendEvents.collect { reload() } }
    }

    private fun reload() {
        viewModelScope.launch {
            runCatching { IM.friendList() }.onSuccess { _friends.value = it }
            runCatching { IM.friendApplications() }.onSuccess { list ->
                _applications.value = list.filter { it.handleResult == 0 }
            }
        }
    }

    /** A blank keyword clears the results without asking the server. */
    fun search(keyword: String) {
        if (keyword.isBlank()) { _searchResults.value = emptyList(); return }
        viewModelScope.launch {
            runCatching { chat.search(chatToken, keyword.trim()) }
                .onSuccess {
                    _searchResults.value = it
                    if (it.isEmpty()) _toast.value = L10n.tr("没有找到用户", "No user found")
                }
                .onFailure { _toast.value = it.message }
        }
    }

    fun applyFriend(userID: String) {
        viewModelScope.launch {
            runCatching { IM.addFriend(userID, L10n.tr("你好，加个好友吧", "Hi, let's be friends")) }
                .onSuccess { _toast.value = L10n.tr("已发送好友申请", "Friend request sent") }
                .onFailure { _toast.value = it.message }
        }
    }

    fun agreeFriendApplication(a: FriendApplicationInfo) {
        viewModelScope.launch {
            runCatching { IM.acceptFriend(a.fromUserID) }
                .onSuccess { _toast.value = L10n.tr("已添加好友", "Friend added") }
                .onFailure { _toast.value = it.message }
            reload()
        }
    }

    fun refuseFriendApplication(a: FriendApplicationInfo) {
        viewModelScope.launch {
            runCatching { IM.refuseFriend(a.fromUserID) }
                .onSuccess { _toast.value = L10n.tr("已拒绝", "Declined") }
                .onFailure { _toast.value = it.message }
            reload()
        }
    }

    fun clearToast() { _toast.value = null }
}
