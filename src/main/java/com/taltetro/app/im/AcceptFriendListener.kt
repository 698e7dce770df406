/*
 * Adapts the OpenIM callback for accepting a friend request to a suspended coroutine, resuming it
 * with Unit on success or with a RuntimeException on error.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 同意好友申请。 */
class AcceptFriendListener(
    private val cont: Continuation<Unit>,
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("同意失败($code): $error"))
    }

    /**
     * The string payload is ignored, because only completion matters to the caller.
     */
    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }
}
