/*
 * Leaves multi-select mode and empties the selected id set, the same two writes that end
 * DeleteSelectedAction.
 */
package com.taltetro.app.ui.chat

import androidx.compose.runtime.MutableState

//  ExitSelectionAction — closes multi-select and clears the selection.
class ExitSelectionAction(
    private val selModeState: MutableState<Boolean>,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selModeState.value = false
        selectedState.value = emptySet()
    }
}
