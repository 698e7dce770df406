/*
 * Fetches the conversation for a user ID and opens it.
 */
package com.taltetro.app

import androidx.compose.runtime.MutableState
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.ConversationInfo

/**
 * A failure returns a failed Result and leaves openConv unchanged.
 */
suspend fun loadUserConversation(
    userID: String,
    openConv: MutableState<ConversationInfo?>,
) = runCatching { IM.oneConversation(userID, 1) }.onSuccess { openConv.value = it }
