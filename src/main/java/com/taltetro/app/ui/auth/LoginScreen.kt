/*
 * Renders a sign-in form that doubles as a sign-up form. The phone, password, nickname and mode
 * toggle are kept in saveable Compose state, so they survive configuration changes. The caller
 * supplies AuthState, whose loading flag and error message drive the submit button and the error
 * line, plus two callbacks that receive the typed values; the screen only hands them off. Labels
 * come from L10n using the language collected from its flow, so tapping a language button
 * recomposes every label. The terms and privacy links open through openUrl.
 */
package com.taltetro.app.ui.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.taltetro.app.R
import com.taltetro.app.core.Config
import com.taltetro.app.core.L10n
import com.taltetro.app.ui.theme.EColors

/**
 * Only the submit button reacts to state.loading; the text fields have no enabled flag, so they
 * stay editable while a request runs.
 */
@Composable
fun LoginScreen(state: AuthState, onLogin: (String, String) -> Unit, onRegister: (String, String, String) -> Unit) {
    val ctx = LocalContext.current
    // Because lang is passed into every L10n.t call below, collecting the flow here makes all
    // those lookups re-run when the language changes.
    val lang by L10n.langFlow.collectAsState()
    // Flipping isRegister clears none of the fields, so phone and password carry over between
    // modes, and a typed nickname is kept even while its field is hidden.
    var isRegister by rememberSaveable { mutableStateOf(false) }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.brand_logo), "EE Talk",
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)))
        Spacer(Modifier.height(12.dp))
        Text(L10n.t("appName", lang), color = EColors.brand, style = MaterialTheme.typography.titleLarge)
        Text(L10n.t("tagline", lang), color = EColors.inkSoft, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The active language gets a filled brand-colored button and the other an outlined
            // one; both call setLang, so tapping the active one sets the same code again.
            listOf("en" to "langEn", "zh" to "langZh").forEach { (code, key) ->
                if (lang == code) Button(onClick = { L10n.setLang(ctx, code) },
                    colors = ButtonDefaults.buttonColors(containerColor = EColors.brand)) {
                    Text(L10n.t(key, lang))
                } else OutlinedButton(onClick = { L10n.setLang(ctx, code) }) { Text(L10n.t(key, lang)) }
            }
        }
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text(L10n.t("phone", lang)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text(L10n.t("password", lang)) },
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        if (isRegister) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text(L10n.t("nickname", lang)) },
                singleLine = true)
        }
        // The error line appears in either mode whenever the caller supplies an error, whichever
        // mode produced it.
        state.error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(20.dp))
        // Submitting needs a non-blank phone and password and no request in flight; a nickname is
        // never required. For example, a phone of "  " is blank, so the button stays disabled.
        val canSubmit = !state.loading && phone.isNotBlank() && password.isNotBlank()
        Button(
            onClick = {
                if (isRegister) onRegister(phone, password, nickname.ifBlank { "User$phone" })
                else onLogin(phone, password)
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = canSubmit,
        ) {
            // While loading, the spinner replaces the label, and since canSubmit is false then,
            // the button is also disabled.
            if (state.loading) CircularProgressIndicator(Modifier.height(22.dp).fillMaxWidth(0.08f), strokeWidth = 2.dp)
            else Text(L10n.t(if (isRegister) "registerLogin" else "login", lang))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.tr("注册或登录即表示同意", "By continuing you agree to the"),
                color = EColors.inkSoft, style = MaterialTheme.typography.labelSmall)
            Text(" " + L10n.tr("用户协议", "Terms"),
                color = EColors.brand, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clickable { openUrl(ctx, Config.WEB_ORIGIN + "/terms") })
            Text(" " + L10n.tr("与", "and") + " ",
                color = EColors.inkSoft, style = MaterialTheme.typography.labelSmall)
            Text(L10n.tr("隐私政策", "Privacy Policy"),
                color = EColors.brand, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clickable { openUrl(ctx, Config.WEB_ORIGIN + "/privacy") })
        }
        // Toggling only flips the mode, which shows or hides the nickname field and swaps the
        // submit and toggle labels; the error shown still comes from state.
        TextButton(onClick = { isRegister = !isRegister }) {
            Text(L10n.t(if (isRegister) "hasAccount" else "noAccount", lang), color = EColors.brand)
        }
    }
}

// Failures (e.g. no app can handle the link) are ignored.
private fun openUrl(ctx: Context, url: String) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
