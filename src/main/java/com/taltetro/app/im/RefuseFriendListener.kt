/*
 * Adapts the OpenIM callback for refusing a friend request to a suspended coroutine, resuming with
 * Unit on success or with a RuntimeException that carries the code.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 拒绝好友申请。 */
class RefuseFriendListener(
    private val cont: Continuation<Unit>,
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("拒绝失败($code): $error"))
    }

    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
