/*
 * Resumes a suspended coroutine with the conversation list from OpenIM, or with a RuntimeException
 * that embeds the SDK error code and text.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取会话列表。 */
class ConversationsListener(
    private val cont: Continuation<List<ConversationInfo>>,
) : OnBase<List<ConversationInfo>> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取会话失败($code): $error"))
    }

    /**
     * Null data resumes the coroutine with an empty list instead of an error.
     */
    override fun onSuccess(data: List<ConversationInfo>?) {
        cont.resume(data ?: emptyList())
    }
}
