/*
 * Resumes a suspended coroutine with the AdvancedMessage from the OpenIM history query, or with a
 * RuntimeException on error.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.AdvancedMessage
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取历史消息。 */
class HistoryListener(
    private val cont: Continuation<AdvancedMessage>,
) : OnBase<AdvancedMessage> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取历史消息失败($code): $error"))
    }

    /**
     * A null payload is replaced by a newly constructed AdvancedMessage, whose contents are
     * whatever that constructor sets.
     */
    override fun onSuccess(data: AdvancedMessage?) {
        cont.resume(data ?: AdvancedMessage())
    }
}
