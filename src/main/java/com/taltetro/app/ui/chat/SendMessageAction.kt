package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.taltetro.app.im.IM

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

//  SendMessageAction — optimistic POP + (silent→)sendTextSilent
//  else sendText + clear input/chips + clear the IM draft + stamp slow-mode.
class SendMessageAction(
    private val vm: ChatViewModel,
    private val scope: CoroutineScope,
    private val slowSec: Int,
    private val sendPopState: MutableState<Boolean>,
    private val silentModeState: MutableState<Boolean>,
    private val inputState: MutableState<String>,
    private val aiChipsState: MutableState<List<String>>,
    private val lastSentAtState: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // The pop flag is set before sending, whichever send path runs.
        sendPopState.value = true
        // The input is read here before it is cleared below; clearing first would send an empty
        // string.
        if (silentModeState.value) vm.sendTextSilent(inputState.value)
        else vm.sendText(inputState.value)
        inputState.value = ""
        // Clear the stored draft for this conversation; failures are ignored.
        scope.launch { runCatching { IM.setDraft(vm.convID, "") } }
        aiChipsState.value = emptyList()
        // The timestamp is only stamped while slow mode is on, that is, when slowSec is above 0.
        if (slowSec > 0) lastSentAtState.value = System.currentTimeMillis()
    }
}
