/*
 * Starts a directory load through discoverDialogLoad, passing along the scope, bridge, credentials
 * and items state it holds.
 */
package com.taltetro.app.ui.conversations

class DiscoverDialogLoadAction(
    private val qState: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val bridge: com.taltetro.app.data.BridgeApi,
    private val me: com.taltetro.app.core.Credentials?,
    private val itemsState: androidx.compose.runtime.MutableState<List<com.taltetro.app.data.BridgeApi.DirectoryItem>?>,
) : Function0<Unit> {
    override fun invoke() {
        // The query is read from qState when the action runs, not when it is created, so each load
        // uses the latest typed text.
        discoverDialogLoad(
            scope = scope,
            bridge = bridge,
            me = me,
            itemsState = itemsState,
            query = qState.value,
        )
    }
}
