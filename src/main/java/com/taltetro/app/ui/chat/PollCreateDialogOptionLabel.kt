/*
 * Builds a composable option label that numbers from one, so index 0 shows as Option 1.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n

fun pollCreateDialogOptionLabel(index: Int): @Composable () -> Unit =
    {
        Text(L10n.tr("选项 ${index + 1}", "Option ${index + 1}"))
    }
