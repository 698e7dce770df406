package com.taltetro.app.ui.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n

/**
 * Same text and receiver as SavedCloseLabel; changing one leaves the other as is.
 */
internal val DiscoverCloseLabel: @Composable RowScope.() -> Unit = {
                    Text(L10n.tr("关闭", "Close"))
                }
