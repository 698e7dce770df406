/*
 * Adapts the OpenIM callback for deleting one message to a suspended coroutine, resuming with Unit
 * on success or with a RuntimeException on error.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 删除一条消息。 */
class DeleteMessageListener(
    private val cont: Continuation<Unit>,
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("删除失败($code): $error"))
    }

    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
