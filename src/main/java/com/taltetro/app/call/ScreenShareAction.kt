/*
 * Bundles a room, coroutine scope, context, screen-capture launcher and sharing flag so a
 * screen-share toggle can be passed as a plain no-argument callback, and each invocation hands all
 * five to toggleScreenShare unchanged.
 */
package com.taltetro.app.call

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

class ScreenShareAction(
    private val room: Room,
    private val scope: CoroutineScope,
    private val context: Context,
    private val screenShareLauncher:
        ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val sharing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleScreenShare(room, scope, context, screenShareLauncher, sharing)
    }
}
