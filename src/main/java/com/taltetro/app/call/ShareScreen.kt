package com.taltetro.app.call

import android.content.Intent
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

suspend fun shareScreen(
    room: Room,
    intent: Intent,
    sharing: MutableState<Boolean>,
) {
    runCatching {
        room.localParticipant.setScreenShareEnabled(
            true,
            ScreenCaptureParams(intent),
        )
        // Set only if enabling capture returns without throwing; any failure leaves sharing
        // unchanged.
        sharing.value = true
    }
}
