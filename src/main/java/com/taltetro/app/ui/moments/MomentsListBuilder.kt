/*
 * Fills the moments lazy list from the posts state: one item per post, keyed by postIdSelector,
 * sharing a null content type, with rows drawn by MomentsItemContent.
 */
package com.taltetro.app.ui.moments

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.taltetro.app.data.BridgeApi

internal class MomentsListBuilder(
    val posts: State<List<BridgeApi.MomentPost>>,
    val vm: MomentsViewModel,
    val commentFor: MutableState<BridgeApi.MomentPost?>,
    val previewImage: MutableState<String?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        // Read once so count, keys, content types and row content all index into the same list.
        val items = posts.value
        lazyListScope.items(
            count = items.size,
            key = MomentsItemKeyLambda(postIdSelector, items),
            contentType = MomentsItemContentTypeLambda(MomentsDefaultContentType, items),
            itemContent = MomentsItemContent(items, vm, commentFor, previewImage)
        )
    }
}
