/*
 * Returns a RowScope composable lambda, usable as button content, that shows a localized create
 * label with the current selection count, updating when selected changes.
 */
package com.taltetro.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n

internal fun CreateButtonLabel(
    selected: MutableState<Set<String>>,
): @Composable RowScope.() -> Unit = {
    Text(
        L10n.tr(
            "创建 (${selected.value.size})",
            "Create (${selected.value.size})",
        )
    )
}
