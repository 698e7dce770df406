/*
 * Stored composable lambda that draws the public-groups icon with a localized accessibility
 * description.
 */
package com.taltetro.app.ui.conversations

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/**
 * The contentDescription is what screen readers announce, so it gets the localized text; the tint
 * is EColors.InkSoft.
 */
internal val DiscoverGroupsIcon: @Composable () -> Unit = {
                            Icon(
                                imageVector = Icons.Filled.Public,
                                contentDescription = L10n.tr("发现公开群", "Discover public groups"),
                                tint = EColors.InkSoft,
                            )
                        }
