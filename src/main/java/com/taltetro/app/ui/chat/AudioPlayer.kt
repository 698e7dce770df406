package com.taltetro.app.ui.chat

import android.media.MediaPlayer

import java.io.File

/** 极简全局音频播放器 — 同一时刻只播一条. */
internal object AudioPlayer {
    private var player: MediaPlayer? = null

    fun play(file: File) {
        // Releases the previous clip first, so only one clip plays at a time.
        player?.release()
        player = null
        val mp = MediaPlayer().apply {
            // A clip that can't be prepared or started releases its new player before the error goes on.
            try {
                setDataSource(file.absolutePath)
                prepare()
                start()
            } catch (e: Exception) { release(); throw e }
            // Clears the field only if it still holds this player, so a newer clip is kept.
            setOnCompletionListener { release(); if (player === it) player = null }
        }
        player = mp
    }
}
