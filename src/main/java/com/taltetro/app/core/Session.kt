package com.taltetro.app.core

import android.content.Context

/** The stored login, kept across starts so the app and the keep-alive service log in again. */
class Session(context: Context) {
    private val prefs = context.getSharedPreferences("taltetro_session", Context.MODE_PRIVATE)

    fun save(c: Credentials) {
        prefs.edit().putString("userID", c.userID).putString("imToken", c.imToken)
            .putString("chatToken", c.chatToken).putString("nickname", c.nickname).apply()
    }

    /** Null when nobody is logged in. */
    fun load(): Credentials? {
        val userID = prefs.getString("userID", null) ?: return null
        return Credentials(userID, prefs.getString("imToken", "")!!, prefs.getString("chatToken", "")!!,
            prefs.getString("nickname", "")!!)
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
