/*
 * Adapts the OpenIM group-member query to a suspended coroutine, which gets back the member list
 * or a RuntimeException.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupMembersInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取群成员列表，data 空给空列表不抛异常。 */
class GroupMembersListener(
    private val cont: Continuation<List<GroupMembersInfo>>,
) : OnBase<List<GroupMembersInfo>> {
    /**
     * A continuation must not be resumed twice, so each instance should be handed to only one SDK
     * call.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取成员失败($code): $error"))
    }

    override fun onSuccess(data: List<GroupMembersInfo>?) {
        cont.resume(data ?: emptyList())
    }
}
