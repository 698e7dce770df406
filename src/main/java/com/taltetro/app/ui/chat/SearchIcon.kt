package com.taltetro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/** icon head of the search top-bar button — highlighted while the search bar is open. */
@Composable
internal fun SearchIcon(searchOpen: MutableState<Boolean>) {
    // Reading searchOpen.value subscribes this icon, so its tint follows the search bar opening
    // and closing.
    Icon(Icons.Filled.Search,
        L10n.tr("搜索", "Search"),
        tint = if (searchOpen.value) EColors.brand else EColors.inkSoft)
}
