/*
 * Turns the SDK's send callback into a coroutine result, resuming with a Message on success or
 * with a RuntimeException holding the SDK code and text on failure.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.Message
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 函数：IMSendCallback
 *
 * 函数功能：消息发送回调。
 * 成功回调返回的 Message 为 null 时使用调用方传入的消息。
 *
 * 入参：
 * - cont（Continuation<Message>，消息对象 Message 类型，发送结果回调）
 * - message（Message，调用方传入的原始消息对象）
 *
 */
class IMSendCallback(
    private val cont: Continuation<Message>,
    private val message: Message,
) : OnMsgSendCallback {


    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("发送失败($code): $error"))
    }


    override fun onSuccess(s: Message?) {


        // A null SDK result falls back to the caller's own message, so the resumed value is never
        // null.
        cont.resume(s ?: message)
    }
}
