/*
 * Fills a post's lazy image grid with one cell per URL in post.images, using the default span,
 * position-based keys, a shared null content type and cells built by MomentsGridItemContent.
 */
package com.taltetro.app.ui.moments

import androidx.compose.foundation.lazy.grid.LazyGridScope

import com.taltetro.app.data.BridgeApi

internal class MomentsPostImageGrid(
    val post: BridgeApi.MomentPost,
    val onOpenImage: (String) -> Unit
) : Function1<LazyGridScope, Unit> {
    override fun invoke(lazyGridScope: LazyGridScope) {
        val images = post.images
        lazyGridScope.items(
            count = images.size,
            span = null,
            key = null,
            contentType = MomentsGridContentTypeLambda(MomentsGridDefaultContentType, images),
            itemContent = MomentsGridItemContent(images, onOpenImage)
        )
    }
}
