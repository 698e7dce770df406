/*
 * Builds a click handler that asks the view model to delete this post.
 */
package com.taltetro.app.ui.moments

import com.taltetro.app.data.BridgeApi

internal fun deletePostAction(vm: MomentsViewModel, post: BridgeApi.MomentPost): () -> Unit = {
    vm.delete(post)
}
