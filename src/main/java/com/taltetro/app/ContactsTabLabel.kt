/*
 * Contacts tab label text from L10n.t with key "tabContacts".
 */
package com.taltetro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taltetro.app.core.L10n

/**
 * Reads lang.value, so it recomposes on change.
 */
@Composable
fun ContactsTabLabel(lang: State<String>) = Text(L10n.t("tabContacts", lang.value))
