/*
 * A content-type function that returns null for every input.
 */
package com.taltetro.app.ui.conversations

data object DiscoverDialogNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
