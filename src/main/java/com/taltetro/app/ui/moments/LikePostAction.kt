/*
 * Builds a click handler that asks the view model to like this post.
 */
package com.taltetro.app.ui.moments

import com.taltetro.app.data.BridgeApi

internal fun likePostAction(vm: MomentsViewModel, post: BridgeApi.MomentPost): () -> Unit = {
    vm.like(post)
}
