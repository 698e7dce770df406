/*
 * Renders the chat top bar's icon buttons from state holders the chat screen passes in, so each
 * button only flips or reads that shared state, calls the view model or calls back out. Search,
 * summary, schedule and report buttons are always shown. The group panel button appears only when
 * the member list is non-empty. Block, secret mode and one-to-one call buttons need canCall, and
 * group call buttons need canGroupCall. A peer who is not blocked only raises blockConfirm on
 * click, while a blocked peer is unblocked right away in the coroutine scope. Actions must be
 * called inside a Row so that RowScope is available.
 */
package com.taltetro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.taltetro.app.core.L10n
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.im.IM
import com.taltetro.app.ui.theme.EColors
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatTopBarActions(
    private val canCall: Boolean,
    private val canGroupCall: Boolean,
    private val onGroupCall: (Boolean) -> Unit,
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val scope: CoroutineScope,
    private val summaryLoading: MutableState<Boolean>,
    private val bridge: BridgeApi,
    private val imToken: String,
    private val myUserID: String,
    private val messages: State<List<Message>>,
    private val summaryResult: MutableState<BridgeApi.AiSummary?>,
    private val context: Context,
    private val scheduleOpen: MutableState<Boolean>,
    private val members: State<List<GroupMembersInfo>>,
    private val groupPanelOpen: MutableState<Boolean>,
    private val peerBlocked: MutableState<Boolean>,
    private val peerUserID: String?,
    private val blockConfirm: MutableState<Boolean>,
    private val vm: ChatViewModel,
    private val secretMode: State<Boolean>,
    private val onCall: (Boolean) -> Unit,
    private val peerAllowCalls: MutableState<Boolean>,
    private val reportTarget: MutableState<Message?>,
    private val reportOpen: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Actions() {
        // remember caches the handler built from these state holders, which are fixed constructor
        // fields, so one lambda serves every recomposition.
        IconButton(onClick = remember { searchToggle(searchOpen, searchQuery) }) { searchIcon(searchOpen) }
        // Not remembered, so a new summarize handler is built on every recomposition from the
        // current constructor values.
        IconButton(onClick = summarizeAction(scope, summaryLoading, bridge, imToken, myUserID, messages, summaryResult, context)) { summaryIcon(summaryLoading) }
        IconButton(onClick = remember { scheduleToggle(scheduleOpen) }) { scheduleIcon() }
        if (members.value.isNotEmpty()) {
            IconButton(onClick = remember { groupPanelToggle(groupPanelOpen) }) { groupPanelIcon() }
        }
        if (canCall) {
            IconButton(
                onClick = {
                    if (peerBlocked.value) {
                        // Unblocking runs as a coroutine; the flag and the success toast change
                        // only after IM.blackRemove returns without throwing.
                        scope.launch {
                            // Without a peer there is nothing to unblock and nothing is reported.
                            val r = runCatching { IM.blackRemove(peerUserID ?: return@launch); Unit }
                            if (r.isSuccess) {
                                peerBlocked.value = false
                                Toast.makeText(context, L10n.tr("已解除拉黑", "Unblocked"), Toast.LENGTH_SHORT).show()
                            }
                            // On failure the exception message is shown and peerBlocked stays
                            // true, so the button keeps offering unblock.
                            r.exceptionOrNull()?.let { Toast.makeText(context, "解除失败: ${it.message}", Toast.LENGTH_SHORT).show() }
                        }
                    } else blockConfirm.value = true
                },
            ) {
                // Both branches use the same icon; only the tint and the spoken label tell the
                // user whether the peer is blocked.
                if (peerBlocked.value) Icon(Icons.Filled.Block, contentDescription = L10n.tr("解除拉黑", "Unblock"), tint = EColors.Danger)
                else Icon(Icons.Filled.Block, contentDescription = L10n.tr("拉黑此人", "Block user"), tint = EColors.InkSoft)
            }
            IconButton(onClick = { vm.toggleSecretMode() }) { secretModeIcon(secretMode) }
            IconButton(onClick = audioCallAction(onCall, context, peerAllowCalls)) { audioCallIcon(peerAllowCalls) }
            IconButton(onClick = videoCallAction(onCall, context, peerAllowCalls)) { videoCallIcon(peerAllowCalls) }
        }
        if (canGroupCall) {
            // Keyed on onGroupCall, so a new callback from the caller rebuilds the handler instead
            // of keeping the old one.
            IconButton(onClick = remember(onGroupCall) { groupVideoCallAction(onGroupCall) }) { groupVideoCallIcon() }
            IconButton(onClick = remember(onGroupCall) { groupVoiceCallAction(onGroupCall) }) { groupVoiceCallIcon() }
        }
        IconButton(onClick = remember { reportAction(reportTarget, reportOpen) }) { reportIcon() }
    }
}
