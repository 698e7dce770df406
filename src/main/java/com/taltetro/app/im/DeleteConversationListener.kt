/*
 * Adapts the OpenIM delete-conversation callback to a suspended coroutine, dropping the string
 * payload on success and returning Unit.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 删除会话。 */
class DeleteConversationListener(
    private val cont: Continuation<Unit>,
) : OnBase<String> {
    /**
     * The exception is rethrown at the suspension point, so the caller needs its own try/catch.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("删除会话失败($code): $error"))
    }

    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
