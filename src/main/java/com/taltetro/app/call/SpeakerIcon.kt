/*
 * Draws the speaker control icon from the shared speaker flag, showing a louder volume glyph when
 * on and a quieter one when off, always white with no content description.
 */
package com.taltetro.app.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun SpeakerIcon(speakerOn: MutableState<Boolean>) {
    Icon(
        if (speakerOn.value) Icons.Default.VolumeUp else Icons.Default.VolumeDown,
        null, tint = Color.White,
    )
}
