package com.taltetro.app.ui.moments

// Turns an item-based content type into the index-based one the lazy grid expects.
internal class MomentsGridContentTypeLambda<T>(
    val contentType: ((T) -> Any?),
    val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
