/*
 * Menu click handler that closes the menu by clearing menuOpen, then runs onReport.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ReportMenuItemClick(
    private val onReport: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = false
        onReport()
    }
}
