package com.taltetro.app.core

import android.content.Context
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat

/** When to show the keep-alive guide (NotifyGuideDialog). */
object NotifyGuide {
    private const val KEY = "notifyGuidePrompted"

    /** Messages can be missed: notifications are off, or the system may stop the app in the background. */
    fun needsGuide(ctx: Context): Boolean =
        !NotificationManagerCompat.from(ctx).areNotificationsEnabled() ||
            !(ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

    /** True once, the first time the guide is due; later the user opens it from the Me tab. */
    fun autoPromptPending(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences("taltetro", Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY, false) || !needsGuide(ctx)) return false
        prefs.edit().putBoolean(KEY, true).apply()
        return true
    }
}
