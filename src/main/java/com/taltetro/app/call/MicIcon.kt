/*
 * Shows a microphone icon driven by micOn: a white Mic glyph when true, or a MicOff glyph in a
 * fixed color when false. It has no content description.
 */
package com.taltetro.app.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun MicIcon(micOn: MutableState<Boolean>) {
    Icon(
        imageVector = if (micOn.value) Icons.Filled.Mic else Icons.Filled.MicOff,
        contentDescription = null,
        tint = if (micOn.value) Color.White else Color(0xFF17141F)
    )
}
