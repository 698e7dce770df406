/*
 * Suspends a coroutine until OpenIM returns friend requests, then resumes it with the list or with
 * a RuntimeException built from the error code and text.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.FriendApplicationInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取好友申请列表，data 空给空列表不抛异常。 */
class FriendApplicationsListener(
    private val cont: Continuation<List<FriendApplicationInfo>>,
) : OnBase<List<FriendApplicationInfo>> {
    /**
     * Resuming with an exception rethrows it where the caller suspended, so that call needs a
     * try/catch.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取申请失败($code): $error"))
    }

    override fun onSuccess(data: List<FriendApplicationInfo>?) {
        cont.resume(data ?: emptyList())
    }
}
