/*
 * Contacts tab People icon, with its content description from L10n.t("tabContacts") for the
 * current language.
 */
package com.taltetro.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taltetro.app.core.L10n

/**
 * Reading lang.value recomposes on a language change.
 */
@Composable
fun ContactsTabIcon(lang: State<String>) = Icon(Icons.Filled.People, contentDescription = L10n.t("tabContacts", lang.value))
