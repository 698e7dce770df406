/*
 * Builds a handler that writes the preset number into the minutes field as text.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

fun scheduleDialogMinutesPreset(preset: Int, minutes: MutableState<String>): () -> Unit =
    {
        minutes.value = preset.toString()
    }
