package com.taltetro.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.taltetro.app.ui.theme.TaltetroTheme

internal object ComposableSingletonsMainActivityKt {
    internal val lambda_1: @Composable () -> Unit = {
        Root()
    }

    internal val lambda_2: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = lambda_1
        )
    }

    /**
     * Nesting runs theme, then a full-size Surface, then Root, so Root renders inside both.
     */
    internal val lambda_3: @Composable () -> Unit = {
        TaltetroTheme(lambda_2)
    }
}
