/*
 * Adapts the OpenIM group-info lookup to a suspended coroutine, which gets back the GroupInfo list
 * from the SDK or a RuntimeException on error.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 获取群资料，data 为 null 时给空列表。 */
class GroupsInfoListener(
    private val cont: Continuation<List<GroupInfo>>,
) : OnBase<List<GroupInfo>> {
    /**
     * The message embeds the SDK code and text, so callers can report why the lookup failed.
     */
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取群资料失败($code): $error"))
    }

    override fun onSuccess(data: List<GroupInfo>?) {
        cont.resume(data ?: emptyList())
    }
}
