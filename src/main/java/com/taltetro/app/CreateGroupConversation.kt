package com.taltetro.app

import androidx.compose.runtime.MutableState
import com.taltetro.app.core.Credentials
import com.taltetro.app.im.IM
import io.openim.android.sdk.models.ConversationInfo

/** Create a group owned by `me` with `memberIDs`, then resolve its group conversation and
 *  open it. */
suspend fun createGroupConversation(
    name: String,
    me: Credentials,
    memberIDs: List<String>,
    openConv: MutableState<ConversationInfo?>,
) = runCatching {
    // If creation throws, no lookup runs. If the lookup fails, the group still exists and openConv
    // stays unchanged.
    val g = IM.createGroup(name, me.userID, memberIDs)
    IM.oneConversation(g.groupID, 3)
}.onSuccess { openConv.value = it }
