/*
 * Adapts the OpenIM online-status query for a batch of users to a suspended coroutine, resuming
 * with the status list or with a RuntimeException.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UsersOnlineStatus
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 查询一批用户的在线状态。 */
class OnlineQueryListener(
    private val cont: Continuation<List<UsersOnlineStatus>>,
) : OnBase<List<UsersOnlineStatus>> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("查询在线状态失败($code): $error"))
    }

    /**
     * A null payload resumes with an empty list, the same value as a response that has no entries.
     */
    override fun onSuccess(data: List<UsersOnlineStatus>?) {
        cont.resume(data ?: emptyList())
    }
}
