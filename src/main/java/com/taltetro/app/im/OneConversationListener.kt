/*
 * Bridges the OpenIM single-conversation lookup to a suspended coroutine that expects a non-null
 * ConversationInfo.
 */
package com.taltetro.app.im

import com.taltetro.app.core.L10n
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取单个会话；data 为 null 时按失败处理。 */
class OneConversationListener(
    private val cont: Continuation<ConversationInfo>,
) : OnBase<ConversationInfo> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("打开会话失败($code): $error"))
    }

    /**
     * The let block returns the Unit from resume, which is non-null, so the elvis branch runs only
     * when data is null and the continuation is resumed just once.
     */
    override fun onSuccess(data: ConversationInfo?) {
        data?.let { cont.resume(it) }
            ?: cont.resumeWithException(RuntimeException(L10n.tr("会话为空", "Conversation is empty")))
    }
}
