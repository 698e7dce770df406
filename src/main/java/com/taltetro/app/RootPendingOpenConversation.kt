package com.taltetro.app

import androidx.compose.runtime.MutableState

import com.taltetro.app.im.IM

import io.openim.android.sdk.models.ConversationInfo

// 会话类型 3：群聊会话
class RootPendingOpenConversation(private val gid: String, private val pendingOpenConv: MutableState<ConversationInfo?>) { suspend fun run() { val r = runCatching { IM.oneConversation(gid, 3) }; if (r.isSuccess) pendingOpenConv.value = r.getOrThrow() } }
