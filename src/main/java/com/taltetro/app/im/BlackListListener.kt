/*
 * Delivers the result of the OpenIM blacklist query to a suspended coroutine, and turns an SDK
 * error into a RuntimeException.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UserInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取黑名单。 */
class BlackListListener(
    private val cont: Continuation<List<UserInfo>>,
) : OnBase<List<UserInfo>> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取黑名单失败($code): $error"))
    }

    /**
     * A null payload becomes an empty list, so callers never receive null.
     */
    override fun onSuccess(data: List<UserInfo>?) {
        cont.resume(data ?: emptyList())
    }
}
