/*
 * Content-type selector returning null, so every item shares one type.
 */
package com.taltetro.app.ui.moments

internal object MomentsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
