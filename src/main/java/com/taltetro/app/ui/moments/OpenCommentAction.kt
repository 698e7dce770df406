/*
 * Builds a click handler that stores this post in shared state as the post being commented on.
 */
package com.taltetro.app.ui.moments

import androidx.compose.runtime.MutableState
import com.taltetro.app.data.BridgeApi

internal fun openCommentAction(
    post: BridgeApi.MomentPost,
    commentFor: MutableState<BridgeApi.MomentPost?>,
): () -> Unit = {
    commentFor.value = post
}
