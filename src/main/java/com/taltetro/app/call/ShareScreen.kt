package com.taltetro.app.call

import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

suspend fun shareScreen(
    room: Room,
    intent: Intent,
    sharing: MutableState<Boolean>,
): Result<Unit> =
    runCatching {
        room.localParticipant.setScreenShareEnabled(
            true,
            ScreenCaptureParams(intent),
        )
        // Set only if enabling capture returns without throwing; a failure leaves sharing
        // unchanged and is returned to the caller, a cancellation is thrown on.
        sharing.value = true
    }.onFailure { if (it is CancellationException) throw it }
