/*
 * A stateless callback object that forwards an accept action to CallManager.
 */
package com.taltetro.app

import com.taltetro.app.call.CallManager

object RootAcceptCall : () -> Unit {
    override fun invoke() { CallManager.acceptCall() }
}
