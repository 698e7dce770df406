/*
 * Builds the per-row content for a lazy list of friends, drawing each as a checkbox and name whose
 * row click adds or removes that friend's userID in the shared selected set.
 */
package com.taltetro.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.openim.android.sdk.models.UserInfo

/**
 * The click rebuilds the set with minus or plus instead of mutating it, so the state gets a new
 * value and recomposes; with selection {a}, clicking b yields {a, b}.
 */
internal fun FriendItemContent(
    friends: List<UserInfo>,
    selected: MutableState<Set<String>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val info = friends[index]
    val checked = info.userID in selected.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Clicking the row toggles the friend's membership in the selection
            .clickable(onClick = {
                selected.value = if (checked) selected.value - info.userID else selected.value + info.userID
            })
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null callback leaves the checkbox display-only, so only the row's clickable changes
        // the selection and one tap toggles once.
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(Modifier.width(8.dp))
        // Falls back to userID when nickname is null.
        Text(
            text = info.nickname ?: info.userID,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
