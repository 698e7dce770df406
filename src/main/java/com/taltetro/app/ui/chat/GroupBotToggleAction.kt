/*
 * Flips one bot's group membership through the bridge, marking that bot busy while the call runs.
 * Success replaces the bot list state with the list the call returns; failure shows a short toast
 * with the error message or a localized fallback.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import io.openim.android.sdk.models.GroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GroupBotToggleAction(
    private val bot: BridgeApi.GroupBot,
    private val scope: CoroutineScope,
    private val botBusyState: MutableState<String>,
    private val bridge: BridgeApi,
    private val imToken: String,
    private val myUserID: String,
    private val groupInfo: GroupInfo?,
    private val botsState: MutableState<List<BridgeApi.GroupBot>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Marks this bot as pending by its ID before the call starts.
        botBusyState.value = bot.botID; scope.launch {
            // Sends the opposite of inGroup; with no group info the group ID is empty.
            runCatching { bridge.groupBotSet(imToken, myUserID, groupInfo?.groupID ?: "", bot.botID, !bot.inGroup) }
                .onSuccess {
                    botsState.value = it
                }.onFailure {
                    Toast.makeText(
                        context,
                        it.message ?: L10n.tr("操作失败", "Action failed"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            // Reached after either branch, so the busy marker clears on success and on failure.
            botBusyState.value = ""
        }
    }
}
