package com.taltetro.app

import com.taltetro.app.call.CallManager

/**
 * A stateless callback object that forwards an end-call action to CallManager.
 */
object RootEndCall : () -> Unit {
    override fun invoke() { CallManager.endCall() }
}
