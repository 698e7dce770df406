/*
 * Adapts the OpenIM call that subscribes to online status to a suspended coroutine, which gets
 * back the status list passed to onSuccess or a RuntimeException.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UsersOnlineStatus
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 订阅一批用户的在线状态。 */
class OnlineSubscribeListener(
    private val cont: Continuation<List<UsersOnlineStatus>>,
) : OnBase<List<UsersOnlineStatus>> {
    /**
     * The error code and text are kept in the exception message for the caller to show or log.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("订阅在线状态失败($code): $error"))
    }

    override fun onSuccess(data: List<UsersOnlineStatus>?) {
        // 返回可能为空，此时给空列表。
        cont.resume(data ?: emptyList())
    }
}
