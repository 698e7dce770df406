/*
 * Turns the OpenIM create-group callback into a coroutine result that carries the new GroupInfo.
 */
package com.taltetro.app.im

import com.taltetro.app.core.L10n
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 创建群组。 */
class CreateGroupListener(
    private val cont: Continuation<GroupInfo>,
) : OnBase<GroupInfo> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("建群失败($code): $error"))
    }

    /**
     * Unlike the list listeners, a null result counts as a failure: the continuation is resumed
     * with an exception whose message comes from L10n.tr, so callers never get a null group.
     */
    override fun onSuccess(data: GroupInfo?) {
        data?.let { cont.resume(it) }
            ?: cont.resumeWithException(RuntimeException(L10n.tr("建群返回为空", "Create group returned empty")))
    }
}
