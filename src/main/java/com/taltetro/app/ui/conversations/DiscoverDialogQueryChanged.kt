/*
 * Stores each new query text in qState. It does not start a load.
 */
package com.taltetro.app.ui.conversations

class DiscoverDialogQueryChanged(
    private val qState: androidx.compose.runtime.MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        qState.value = query
    }
}
