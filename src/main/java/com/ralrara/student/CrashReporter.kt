/*
 * Keeps a report of the last uncaught exception so the next start can show it. `install` puts a
 * default handler in front of the one already there: it writes the time, the thread name and the
 * full stack trace to a file in filesDir, synchronously, then hands the exception on to the
 * previous handler. `consume` returns that report once and deletes the file, or returns null when
 * there is none.
 */
package com.ralrara.student

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashReporter {
    private const val FILE_NAME = "last_crash.txt"

    fun install(context: Context) {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Writing must never stop the exception from reaching the previous handler.
            runCatching {
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
                file.writeText(
                    "Time: $time\n" +
                        "Thread: ${thread.name}\n\n" +
                        Log.getStackTraceString(throwable)
                )
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun consume(context: Context): String? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return null
        val report = runCatching { file.readText() }.getOrNull()
        file.delete()
        return report?.takeIf { it.isNotBlank() }
    }
}
