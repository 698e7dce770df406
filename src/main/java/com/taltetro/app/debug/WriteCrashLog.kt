package com.taltetro.app.debug

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Hands on the crash log the previous run left: it goes to the log and is kept as
 * crash_reported.txt, so each crash is reported once and the next one starts a fresh file.
 */
fun writeCrashLog(file: File, app: Context) {
    if (!file.exists()) return
    Log.e("TalteTro", "Crash in the previous run:\n" + file.readText())
    file.copyTo(File(app.filesDir, "crash_reported.txt"), overwrite = true)
    file.delete()
}
