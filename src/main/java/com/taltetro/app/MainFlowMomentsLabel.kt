/*
 * Renders the Moments tab label text in the current language.
 */
package com.taltetro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.taltetro.app.core.L10n

class MainFlowMomentsLabel(private val lang: State<String>) : @Composable () -> Unit {
    /**
     * Reading lang.value here makes the label recompose whenever the language state changes.
     */
    @Composable override fun invoke() { Text(L10n.t("tabMoments", lang.value)) }
}
