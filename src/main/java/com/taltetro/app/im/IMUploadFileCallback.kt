/*
 * Hands an uploaded file's URL to a suspended coroutine. onError and onSuccess share the
 * caller-supplied resolved flag, so any callback that arrives after a resume returns without
 * resuming again.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.json.JSONObject

/**
 * 函数：IMUploadFileCallback
 *
 * 函数功能：上传文件回调，仅在结果中含有非空 url 时恢复。
 * 确保只 resume 一次，使用 [AtomicBoolean] 防止重复恢复。
 *
 * 入参：
 * - resolved（AtomicBoolean，是否已恢复 Bool 类型，防止重复恢复）
 * - cont（Continuation<String>，上传结果 URL String 类型）
 *
 */
class IMUploadFileCallback(
    private val resolved: AtomicBoolean,
    private val cont: Continuation<String>,
) : OnBase<String> {


    override fun onError(code: Int, error: String?) {
        if (!resolved.get()) {
            resolved.set(true)
            cont.resumeWithException(RuntimeException("上传失败($code): $error"))
        }
    }


    override fun onSuccess(data: String?) {
        if (resolved.get()) return
        val url = try {
            // Null data becomes "{}". A missing key or malformed JSON yields "", while
            // {"url":"a/b.png"} yields "a/b.png".
            JSONObject(data ?: "{}").optString("url", "")
        } catch (e: Throwable) { "" }
        // Without a url, nothing resumes and the flag stays clear, so a later callback can still
        // finish the wait.
        if (url.isNotEmpty()) {
            resolved.set(true)
            cont.resume(url)
        }
    }
}
