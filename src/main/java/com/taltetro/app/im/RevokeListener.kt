/*
 * Adapts the OpenIM message-revoke callback to a suspended coroutine, ignoring the success payload
 * and returning Unit.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 撤回消息。 */
class RevokeListener(
    private val cont: Continuation<Unit>,
) : OnBase<String> {
    /**
     * A null error text is printed as null in the message, so the code stays visible.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("撤回失败($code): $error"))
    }

    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
