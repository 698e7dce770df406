/*
 * Stores each query string in searchQuery; composables reading that state recompose.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(q: String) {
        searchQuery.value = q
    }
}
