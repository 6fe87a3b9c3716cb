package top.draronor.signage

import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import java.io.File
import kotlin.system.exitProcess

/**
 * Handles uncaught crashes: the trace is written to Device.dir/last-crash.txt
 * and the activity is relaunched, unless there were 3 crashes within 5 min.
 */
object CrashHandler {

    private const val CRASH_FILE = "last-crash.txt"
    private const val PREFS = "crashes"
    private const val CRASH_LOOP_COUNT = 3
    private const val CRASH_LOOP_MS = 5 * 60_000L
    /**
     * Caps the stored trace length.
     */
    private const val MAX_TRACE = 3_900

    fun install(context: Context) {
        val app = context.applicationContext
        // Everything after the log is wrapped in a try so that a failure still reaches the process
        // kill.
        Thread.setDefaultUncaughtExceptionHandler { thread, thrown ->
            AppLog.e("crash on thread ${thread.name}", thrown)
            try {
                // Raw device time, matching the stored crash times it is compared with.
                val now = System.currentTimeMillis()
                writeCrashReport(thread, thrown)
                if (recordCrashAndCheckLoop(app, now)) {
                    AppLog.e("3 crashes within 5 min, not restarting")
                } else {
                    // The activity is relaunched on a cleared task, not stacked on the dead one.
                    app.startActivity(
                        Intent(app, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    )
                }
            } catch (ignored: Throwable) {
            }
            // End the process once the crash is recorded.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }

    /** The previous run's crash trace, once, then it is deleted. */
    fun takeLastCrash(): String? {
        val file = File(Device.dir, CRASH_FILE)
        if (!file.isFile) return null
        // The file is deleted in finally, even if reading fails, so a crash is reported at most
        // once.
        return try {
            file.readText()
        } catch (e: Exception) {
            null
        } finally {
            file.delete()
        }
    }

    private fun writeCrashReport(thread: Thread, thrown: Throwable) {
        val summary = buildString {
            append(formatRfc3339(Clock.now()))
            append(" on thread ")
            append(thread.name)
            append(": ")
            append(Log.getStackTraceString(thrown).take(MAX_TRACE))
        }
        File(Device.dir, CRASH_FILE).writeText(summary)
    }

    /** Records this crash and tells whether it completes a crash loop. */
    private fun recordCrashAndCheckLoop(context: Context, now: Long): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An empty store splits to one blank entry, which is dropped. Two stored times within 5
        // min plus now make 3, which counts as a loop.
        val recent = (prefs.getString("times", "") ?: "")
            .split(',')
            .mapNotNull { it.toLongOrNull() }
            .filter { now - it < CRASH_LOOP_MS }
        val all = recent + now
        // commit, not apply: the process is about to die.
        prefs.edit().putString("times", all.joinToString(",")).commit()
        return all.size >= CRASH_LOOP_COUNT
    }
}
