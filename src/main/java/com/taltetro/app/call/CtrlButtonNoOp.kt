/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.taltetro.app.call

object CtrlButtonNoOp : () -> Unit {
    override fun invoke() {}
}
