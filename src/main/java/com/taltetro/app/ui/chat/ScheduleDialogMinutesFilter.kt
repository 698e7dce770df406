/*
 * Builds an input filter that keeps only digits, capped at five, so "1a23" becomes "123".
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

fun scheduleDialogMinutesFilter(minutes: MutableState<String>): (String) -> Unit =
    {
        minutes.value = it.filter { ch -> ch.isDigit() }.take(5)
    }
