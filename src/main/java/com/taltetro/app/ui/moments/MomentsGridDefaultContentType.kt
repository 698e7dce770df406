/*
 * Grid content-type selector returning null, so every image shares one type.
 */
package com.taltetro.app.ui.moments

internal object MomentsGridDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
