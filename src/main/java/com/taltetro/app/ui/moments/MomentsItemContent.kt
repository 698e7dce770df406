/*
 * Builds the per-index row content for the moments list, showing each post as a PostCard whose
 * mine and liked flags come from the view model.
 */
package com.taltetro.app.ui.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.taltetro.app.data.BridgeApi

/**
 * The index comes from the lazy list, so items must be the same list whose size was passed as
 * count, or the lookup goes out of range.
 */
internal fun MomentsItemContent(
    items: List<BridgeApi.MomentPost>,
    vm: MomentsViewModel,
    commentFor: MutableState<BridgeApi.MomentPost?>,
    previewImage: MutableState<String?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val post = items.get(index)
    PostCard(
        post = post,
        isMine = vm.isMine(post),
        liked = vm.likedByMe(post),
        onLike = likePostAction(vm, post),
        onComment = openCommentAction(post, commentFor),
        onMore = deletePostAction(vm, post),
        onOpenImage = remember { PreviewImageAction(previewImage) }
    )
}
