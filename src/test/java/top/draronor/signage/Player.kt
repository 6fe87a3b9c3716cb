package top.draronor.signage

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the player as Android would, after pointing the device at [server], and records
 * uncaught exceptions instead of letting CrashHandler end the test JVM.
 */
class Player(server: String) {
    val crashes = ArrayList<Throwable>()
    val controller: ActivityController<MainActivity>

    init {
        // App.onCreate, and so CrashHandler.install, has run by now.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        Device.serverUrl = server
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    val activity: MainActivity get() = controller.get()

    /** Runs the main looper in step with real time until [done] or [seconds] pass. */
    fun runUntil(seconds: Double = 10.0, done: () -> Boolean = { false }): Boolean = runLooper(seconds) {
        if (crashes.isNotEmpty()) throw IllegalStateException("crashed", crashes.first())
        done()
    }

    /** The visible text of the screen that is up. */
    fun texts(view: View = activity.findViewById(R.id.screens)): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is CodeTilesView -> listOf(view.code)
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Runs the main looper in step with real time until [done] or [seconds] pass. */
fun runLooper(seconds: Double = 10.0, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + (seconds * 1000).toLong()
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(100)
    }
    return done()
}

/** Moves the main looper's clock on by [seconds] at once, running what falls due. */
fun skip(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
