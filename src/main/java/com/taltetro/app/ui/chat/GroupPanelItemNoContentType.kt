package com.taltetro.app.ui.chat

/**
 * Returns null for every item, so all members share one content type.
 */
internal object GroupPanelItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
