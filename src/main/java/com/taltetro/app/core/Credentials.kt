package com.taltetro.app.core

/** One logged-in account: the IM token for IM and the bridge, the chat token for the chat API. */
data class Credentials(
    val userID: String,
    val imToken: String,
    val chatToken: String,
    val nickname: String,
)
