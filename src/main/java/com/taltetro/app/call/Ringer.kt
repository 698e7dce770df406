package com.taltetro.app.call

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager

/** Plays the device's default ringtone for an incoming call; does nothing where there is none. */
object Ringer {
    private var ringtone: Ringtone? = null

    fun start(context: Context) {
        if (ringtone != null) return
        ringtone = runCatching {
            RingtoneManager.getRingtone(context.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        }.getOrNull()
        runCatching { ringtone?.play() }
    }

    fun stop() {
        runCatching { ringtone?.stop() }
        ringtone = null
    }
}
