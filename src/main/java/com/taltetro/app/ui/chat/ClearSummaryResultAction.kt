/*
 * A no-argument callback that clears the shared AI summary by setting its state to null.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.taltetro.app.data.BridgeApi

internal class ClearSummaryResultAction(
    private val summaryResult: MutableState<BridgeApi.AiSummary?>,
) : () -> Unit {
    override fun invoke() {
        summaryResult.value = null
    }
}
