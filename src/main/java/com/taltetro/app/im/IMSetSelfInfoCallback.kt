/*
 * Completes a Unit continuation once the SDK answers a request to update the user's own profile,
 * and turns an error code and text into a RuntimeException.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 函数：IMSetSelfInfoCallback
 *
 * 函数功能：设置自身信息回调。
 *
 * 入参：
 * - cont（Continuation<Unit>，操作结果通用回调）
 *
 */
class IMSetSelfInfoCallback(
    private val cont: Continuation<Unit>,
) : OnBase<String> {


    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("修改失败($code): $error"))
    }


    override fun onSuccess(data: String?) {
        // The SDK's String result is discarded.
        cont.resume(Unit)
    }
}
