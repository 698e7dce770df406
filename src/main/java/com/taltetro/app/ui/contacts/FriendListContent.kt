/*
 * Supplies the items of a lazy list, with one row per friend built by FriendItemContent over the
 * shared selection state.
 */
package com.taltetro.app.ui.contacts

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import io.openim.android.sdk.models.UserInfo

internal class FriendListContent(
    private val friends: List<UserInfo>,
    private val selected: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            // Rows are keyed by userID so they keep identity when the list changes; Compose
            // rejects duplicate keys.
            items(
                count = friends.size,
                key = { index -> friends[index].userID },
                itemContent = FriendItemContent(friends, selected),
            )
        }
    }
}
