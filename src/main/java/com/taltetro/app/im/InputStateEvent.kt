package com.taltetro.app.im

/** 对端输入状态：[focus] 为 true 表示正在输入。 */
data class InputStateEvent(val conversationID: String, val userID: String, val focus: Boolean)
