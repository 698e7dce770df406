package com.taltetro.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels are one-based, so index 0 is displayed as 1.
 */
fun pollCreateDialogOptionLabel(index: Int): @Composable () -> Unit =
    {
        Text("选项 ${index + 1}")
    }
