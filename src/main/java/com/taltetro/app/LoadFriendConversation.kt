package com.taltetro.app

import androidx.compose.runtime.MutableState
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.UserInfo

/** Resolve a 1-on-1 conversation with a friend, then open it. */
suspend fun loadFriendConversation(
    friend: UserInfo,
    openConv: MutableState<ConversationInfo?>,
) = runCatching {
    // On failure openConv is left unchanged and the error is only returned in the Result.
    IM.oneConversation(friend.userID, 1)
}.onSuccess { openConv.value = it }
