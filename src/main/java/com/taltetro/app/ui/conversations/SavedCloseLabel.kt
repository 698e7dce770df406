package com.taltetro.app.ui.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n

/**
 * RowScope receiver matches a button content slot; same text as DiscoverCloseLabel.
 */
internal val SavedCloseLabel: @Composable RowScope.() -> Unit = {
                    Text(L10n.tr("关闭", "Close"))
                }
