/*
 * Sets the shared selected-tab state to index 2 when invoked, so composables reading it recompose.
 */
package com.taltetro.app

import androidx.compose.runtime.MutableIntState

class SelectMomentsTab(private val tab: MutableIntState) : () -> Unit {
    override fun invoke() {
        tab.intValue = 2
    }
}
