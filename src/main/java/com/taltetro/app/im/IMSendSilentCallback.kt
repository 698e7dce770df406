/*
 * Resumes a coroutine with the outcome of a send, following the same flow as IMSendCallback: the
 * sent Message on success, or a RuntimeException with the SDK code and text on error.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.Message
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 函数：IMSendSilentCallback
 *
 * 函数功能：静默消息发送回调。
 *
 * 入参：
 * - cont（Continuation<Message>，消息对象 Message 类型，发送结果回调）
 * - message（Message，调用方传入的原始消息对象）
 *
 */
class IMSendSilentCallback(
    private val cont: Continuation<Message>,
    private val message: Message,
) : OnMsgSendCallback {


    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("发送失败($code): $error"))
    }


    override fun onSuccess(s: Message?) {
        // Falls back to the caller's message when the SDK passes null.
        cont.resume(s ?: message)
    }
}
