/*
 * Draws the AI-summary button icon from the same summaryLoading state that AiSummaryClick sets, so
 * the icon recomposes into the brand tint while a summary request is running and returns to
 * inkSoft when it ends.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/** icon head of the AI-summary top-bar button — highlighted while summarizing. */
@Composable
internal fun AiSummaryIcon(summaryLoading: MutableState<Boolean>) {
    Icon(Icons.Filled.AutoAwesome,
        L10n.tr("AI 总结", "AI Summary"),
        tint = if (summaryLoading.value) EColors.brand else EColors.inkSoft)
}
