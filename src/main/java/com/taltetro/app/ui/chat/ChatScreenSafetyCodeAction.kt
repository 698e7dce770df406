package com.taltetro.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenSafetyCodeAction(
    private val scope: CoroutineScope,
    private val vm: ChatViewModel,
    private val context: Context,
    private val safetyCodeText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Runs fetchSafetyCode in a coroutine so the click handler returns at once; cancelling
        // scope cancels it.
        scope.launch { fetchSafetyCode(vm, context, safetyCodeText) }
    }
}
