package com.taltetro.app.ui.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

import java.io.File

/**
 * 极简语音录制器 — MediaRecorder → AAC/M4A.
 * 返回 (path, durationSeconds).
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startAt: Long = 0

    fun start() {
        // Setup failures are swallowed, and recorder stays null, so stop() returns null.
        runCatching {
            val f = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            val mr = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setOutputFile(f.absolutePath)
            // A recorder that can't prepare or start is released at once, not left holding the mic.
            try {
                mr.prepare()
                mr.start()
            } catch (e: Exception) { mr.release(); throw e }
            recorder = mr; file = f; startAt = System.currentTimeMillis()
        }
    }

    fun stop(): Pair<String, Long>? {
        val mr = recorder ?: return null
        // Cleared before stopping, so a second call returns null even if stop throws.
        recorder = null
        // Released even when stop throws, as it does when stopped before any audio came.
        return try {
            mr.stop()
            // Whole seconds, truncated: 2900 ms gives 2.
            val duration = (System.currentTimeMillis() - startAt) / 1000
            file!!.absolutePath to duration
        } catch (_: Throwable) { null } finally { mr.release() }
    }
}
