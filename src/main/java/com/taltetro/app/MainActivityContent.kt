/*
 * Wraps the app's root composable in a full-size Material 3 surface inside the app theme, giving
 * each layer its own composable lambda so the activity can use the fully themed one.
 */
package com.taltetro.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.taltetro.app.ui.theme.TaltetroTheme

internal object MainActivityContent {
    internal val rootContent: @Composable () -> Unit = {
        Root()
    }

    internal val surfaceContent: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = rootContent
        )
    }

    internal val themedContent: @Composable () -> Unit = {
        TaltetroTheme(surfaceContent)
    }
}
