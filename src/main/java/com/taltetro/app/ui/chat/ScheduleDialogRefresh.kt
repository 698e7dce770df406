package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.taltetro.app.data.BridgeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads my scheduled messages into items in its own job; a failed load keeps the list shown.
 */
fun scheduleDialogRefresh(
    scope: CoroutineScope,
    bridge: BridgeApi,
    imToken: String,
    myUserID: String,
    items: MutableState<List<BridgeApi.ScheduleItem>>
) {
    scope.launch {
        runCatching { bridge.scheduleList(imToken, myUserID) }.onSuccess { items.value = it }
    }
}
