/*
 * Keeps the latest KEEP_LINES log lines in memory, each stamped with Clock's corrected time, and
 * sends every entry to logcat under Device.TAG; recent() returns a copied list, oldest first.
 */
package top.draronor.signage

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A ring buffer of the most recent log lines, mirrored to logcat.
 */
object AppLog {

    const val KEEP_LINES = 200

    private val lines = ArrayDeque<String>()

    /** oldest first */
    @Synchronized
    fun recent(): List<String> = lines.toList()

    fun i(message: String) = add('I', message, null)

    fun w(message: String, e: Throwable? = null) = add('W', message, e)

    fun e(message: String, e: Throwable? = null) = add('E', message, e)

    @Synchronized
    private fun add(level: Char, message: String, e: Throwable?) {
        when (level) {
            'W' -> Log.w(Device.TAG, message, e)
            'E' -> Log.e(Device.TAG, message, e)
            else -> Log.i(Device.TAG, message)
        }
        val stamp = SimpleDateFormat("dd/MM HH:mm:ss", Locale.ROOT).format(Date(Clock.now()))
        // A throwable adds its class and message, such as ": IOException: timeout".
        val error = if (e != null) ": ${e.javaClass.simpleName}: ${e.message}" else ""
        lines.addLast("$stamp $level $message$error")
        // Trims from the front so the deque never holds more than KEEP_LINES; the 201st add drops
        // the oldest line.
        while (lines.size > KEEP_LINES) lines.removeFirst()
    }
}
