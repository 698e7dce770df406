/*
 * Draws the silent-mode icon. While silentMode is true it shows NotificationsOff in the brand
 * colour; otherwise it shows Notifications in inkSoft. The content description is null, so
 * accessibility services treat the icon as decorative.
 */
package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taltetro.app.ui.theme.EColors

internal class SilentModeIcon(
    private val silentMode: MutableState<Boolean>,
) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() = Icon(
        if (silentMode.value) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
        null,
        tint = if (silentMode.value) EColors.brand else EColors.inkSoft,
    )
}
