/*
 * Wraps a flipCamera call on a fixed room as a no-argument function value.
 */
package com.taltetro.app.call

import io.livekit.android.room.Room

private class FlipCameraAction(private val room: Room) : () -> Unit {
    override fun invoke() {
        flipCamera(room)
    }
}

internal fun flipCameraAction(room: Room): () -> Unit {
    return FlipCameraAction(room)
}
