package com.taltetro.app.ui.conversations

import androidx.compose.runtime.MutableState
import com.taltetro.app.core.Credentials
import com.taltetro.app.data.BridgeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Unsaves [item] on the server, then drops it from the shown list. */
class UnstarItemAction(
    private val item: BridgeApi.StarItem,
    private val scope: CoroutineScope,
    private val items: MutableState<List<BridgeApi.StarItem>?>,
    private val bridge: BridgeApi,
    private val me: Credentials,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { bridge.starRemove(me.imToken, me.userID, item.id) }
                .onSuccess { items.value = items.value?.filter { it.id != item.id } }
        }
    }
}

/** Saved items are keyed by their ID. */
internal val starItemKey: (BridgeApi.StarItem) -> Any = { it.id }

/** The send time of a saved message, e.g. "03-14 09:05". */
internal fun timeOf(sendTime: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(sendTime))
