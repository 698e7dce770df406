/*
 * Draws the camera control icon from the shared camera flag, showing a camera glyph tinted white
 * when on and a crossed-out glyph tinted near-black when off, with no content description.
 */
package com.taltetro.app.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun CameraIcon(camOn: MutableState<Boolean>) {
    Icon(
        if (camOn.value) Icons.Default.Videocam else Icons.Default.VideocamOff, null,
        tint = if (camOn.value) Color.White else Color(0xFF17141F),
    )
}
