/*
 * Adapts the OpenIM callback for sending a friend request to a suspended coroutine, resuming it
 * with Unit or with a RuntimeException that carries the error code.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 发送加好友申请。 */
class AddFriendListener(
    private val cont: Continuation<Unit>,
) : OnBase<String> {
    /**
     * A null error text is printed as the literal word null by the string template, so the message
     * still shows the numeric code.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("发送申请失败($code): $error"))
    }

    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
