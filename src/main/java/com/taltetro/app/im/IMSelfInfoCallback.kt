/*
 * Adapts the SDK's profile-fetch callback to a coroutine: whichever of onError or onSuccess fires
 * resumes the held continuation with the UserInfo or with a RuntimeException.
 */
package com.taltetro.app.im

import com.taltetro.app.core.L10n
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UserInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 函数：IMSelfInfoCallback
 *
 * 函数功能：自身信息获取回调。
 *
 * 入参：
 * - cont（Continuation<UserInfo>，自身用户信息 UserInfo 类型，获取失败时抛出异常）
 *
 */
class IMSelfInfoCallback(
    private val cont: Continuation<UserInfo>,
) : OnBase<UserInfo> {


    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("获取资料失败($code): $error"))
    }


    override fun onSuccess(data: UserInfo?) {
        // A null payload is treated as a failure, so the caller receives either a non-null
        // UserInfo or an exception.
        if (data == null) {
            cont.resumeWithException(RuntimeException(L10n.tr("资料为空", "Profile is empty")))
        } else {
            cont.resume(data)
        }
    }
}
