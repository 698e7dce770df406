package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.Message

/** Opens the report dialog without a target message. */
internal class ReportOpenAction(
    private val reportTarget: MutableState<Message?>,
    private val reportOpen: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Cleared first so the dialog never shows a message left from an earlier report.
        reportTarget.value = null
        reportOpen.value = true
    }
}
