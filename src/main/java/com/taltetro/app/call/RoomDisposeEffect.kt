/*
 * On disposal, disconnects and then releases the room; a null room is skipped.
 */
package com.taltetro.app.call

import androidx.compose.runtime.DisposableEffectResult

import io.livekit.android.room.Room

class RoomDisposeEffect(private val room: Room?) : DisposableEffectResult {
    override fun dispose() {
        room?.disconnect()
        room?.release()
    }
}
