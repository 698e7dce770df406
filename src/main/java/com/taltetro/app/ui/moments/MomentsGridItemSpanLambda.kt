package com.taltetro.app.ui.moments

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Turns an item-based span into the index-based span the lazy grid expects.
internal class MomentsGridItemSpanLambda<T>(
    val span: ((LazyGridItemSpanScope, T) -> GridItemSpan),
    val items: List<T>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The span comes from the item at index, with the grid's span scope passed through
        // unchanged. index must lie within items.
        return span.invoke(lazyGridItemSpanScope, items[index])
    }
}
