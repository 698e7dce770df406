/*
 * Adapts OpenIM message search to a suspended coroutine, resuming with the SearchResult or with a
 * RuntimeException built from the error code and text.
 */
package com.taltetro.app.im

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.SearchResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** 搜索消息。data 为 null 时返回空结果，不当作错误。 */
class SearchMessagesListener(
    private val cont: Continuation<SearchResult>,
) : OnBase<SearchResult> {
    override fun onError(code: Int, error: String?) {
        cont.resumeWithException(RuntimeException("搜索失败($code): $error"))
    }

    override fun onSuccess(data: SearchResult?) {
        // The fallback is a SearchResult made with the no-argument constructor, so its fields hold
        // whatever that constructor sets.
        cont.resume(data ?: SearchResult())
    }
}
