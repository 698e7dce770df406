/*
 * Delivers the OpenIM friend list to a suspended coroutine, and turns SDK failures into a
 * RuntimeException whose message includes the error code.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UserInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取好友列表，data 为 null 时给空列表不抛异常。 */
class FriendListListener(
    private val cont: Continuation<List<UserInfo>>,
) : OnBase<List<UserInfo>> {
    /**
     * With code 7 and a null error, the message reads "获取好友失败(7): null", because string templates
     * print null literally.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取好友失败($code): $error"))
    }

    override fun onSuccess(data: List<UserInfo>?) {
        cont.resume(data ?: emptyList())
    }
}
