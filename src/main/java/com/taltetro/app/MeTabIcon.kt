/*
 * Me tab Person icon, with its content description from L10n.t("tabMe") for the current language.
 */
package com.taltetro.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.taltetro.app.core.L10n

/**
 * Reading lang.value recomposes on a language change.
 */
@Composable
fun MeTabIcon(lang: State<String>) = Icon(Icons.Filled.Person, contentDescription = L10n.t("tabMe", lang.value))
