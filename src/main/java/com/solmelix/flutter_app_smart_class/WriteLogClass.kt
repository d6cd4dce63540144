package com.solmelix.flutter_app_smart_class

import android.os.Environment
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log file in external storage; lines are written only while the storage permission
 * is held (hasStoragePermission, set by MainActivity's permission checks).
 */
class WriteLogClass {

    var hasStoragePermission = false

    val logFile: File
        get() = File(Environment.getExternalStorageDirectory(), "smart_class_log.txt")

    fun writeLogToFile(message: String) {
        // Lines sent while this is false are dropped, not kept for later.
        if (!hasStoragePermission) return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Only IOException is caught; it goes to logcat and the line is lost.
        try {
            logFile.appendText("$time $message\n")
        } catch (e: IOException) {
            Log.e("WriteLogClass", "log file not written", e)
        }
    }

    companion object {
        private val instance = WriteLogClass()

        @JvmStatic
        fun getInstance() = instance
    }
}
