package com.taltetro.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taltetro.app.core.Credentials
import com.taltetro.app.core.L10n
import com.taltetro.app.core.Session
import com.taltetro.app.data.BridgeApi
import com.taltetro.app.data.ChatApi
import com.taltetro.app.im.E2E
import com.taltetro.app.im.IM
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Chat auth + IM login + session creation. */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val chatApi = ChatApi()
    private val session = Session(app)

    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state

    /** Auto-login if a saved session exists; a failed login clears the session. */
    fun tryAutoLogin() {
        viewModelScope.launch {
            // With no saved session the state is left unchanged and loading is never set.
            val s = session.load() ?: return@launch
            _state.value = AuthState(loading = true)
            runCatching { IM.login(s.userID, s.imToken); publishE2EKeys(s.userID, s.imToken) }
                .onSuccess { _state.value = AuthState(loggedIn = true) }
                .onFailure {
                    // Reached only when IM.login throws, because publishE2EKeys never throws.
                    session.clear()
                    _state.value = AuthState()
                }
        }
    }

    /** Generate (if needed) + publish the E2E keypair, best-effort — on both
     *  login paths; failures must never block login. */
    private suspend fun publishE2EKeys(userID: String, imToken: String) {
        // Failures are swallowed here, so E2E key errors never fail either login path or clear the
        // session.
        runCatching {
            E2E.ensureKeys(getApplication(), BridgeApi(), imToken, userID)
        }
    }

    /** Back to the login screen. */
    fun reset() {
        _state.value = AuthState()
    }

    fun login(phone: String, password: String) = auth {
        // Login has no nickname, so the phone number is stored as the display name.
        chatApi.login(phone, password) to phone
    }

    fun register(phone: String, password: String, nickname: String) = auth {
        chatApi.register(phone, password, nickname) to nickname
    }

    private fun auth(block: suspend () -> Pair<ChatApi.LoginResult, String>) {
        viewModelScope.launch {
            _state.value = AuthState(loading = true)
            runCatching {
                val (r, nick) = block()
                IM.login(r.userID, r.imToken)
                // Saved only after IM.login succeeds, so a failed IM login leaves no stored
                // session for tryAutoLogin to reuse.
                session.save(Credentials(r.userID, r.imToken, r.chatToken, nick))
                publishE2EKeys(r.userID, r.imToken)
            }.onSuccess { _state.value = AuthState(loggedIn = true) }
                .onFailure { e ->
                    _state.value = AuthState(error = e.message ?: L10n.tr("登录失败", "Login failed"))
                }
        }
    }
}
