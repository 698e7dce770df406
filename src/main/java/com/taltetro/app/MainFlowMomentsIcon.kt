/*
 * Draws the Moments tab icon as a reusable composable lambda object.
 */
package com.taltetro.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.taltetro.app.core.L10n

class MainFlowMomentsIcon(private val lang: State<String>) : @Composable () -> Unit {
    /**
     * The description is looked up by key in the current language, and reading lang.value during
     * composition recomposes it when the language changes.
     */
    @Composable override fun invoke() { Icon(Icons.Filled.Public, L10n.t("tabMoments", lang.value)) }
}
