package top.draronor.signage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Persistent queue of playback events and device errors, sent to the server in
// bounded batches. Free-text fields are truncated on the device before queueing.
// `MAX_MESSAGE` is BYTES, so `fitUtf8` trims by UTF-8 byte length to that ceiling.
class EventQueue {
    companion object {
        /** Per-message cap (UTF-8 BYTES, emojis included): free-text fields are
         *  truncated to this on the device before queueing. */
        const val MAX_MESSAGE = 4000
        const val MAX_ERRORS = 200          // ring buffer cap — oldest dropped first
        const val MAX_EVENTS = 2000         // ring buffer cap — oldest dropped first

        // sendOnce sends at most this many per call.
        const val MAX_EVENTS_PER_CALL = 500
        const val MAX_ERRORS_PER_CALL = 200

        /// Dedupe window for identical errors. Comfortably above the 3-minute send
        /// cycle.
        const val DEDUPE_MS = 60 * 60_000L

        /// How many of the most recent errors are kept for display.
        const val RECENT_SHOWN = 15

        // Delay before the first send, then the interval between sends.
        const val FIRST_SEND_MS = 30_000L
        const val SEND_EVERY_MS = 180_000L

        /** How much of a message goes to the log and the on-screen trail. */
        const val LOG_MESSAGE_CHARS = 300
    }

    /**
     * Written by sendOnce on an IO thread outside the lock, so readers on other threads need the
     * volatile read.
     */
    @Volatile
    var lastSendResult = "not sent yet"
        private set

    /// The most recent errors (a repeat of the previous message replaces its
    /// line with a count), newest first, each line dated. In-memory only; the
    /// persisted queue drains to the server.
    private val recent = ArrayDeque<String>()
    private var lastRecent = ""
    private var repeats = 0

    @Synchronized
    fun pending(): Pair<Int, Int> = events.size to errors.size

    @Synchronized
    fun recentErrors(): List<String> = recent.toList()

    /// Last queue time (elapsed realtime) per dedupe key: an identical error is
    /// queued at most once per DEDUPE_MS.
    private val lastQueued = HashMap<String, Long>()
    private val file = File(Device.dir, "events.json")
    private val events = ArrayDeque<JSONObject>()
    private val errors = ArrayDeque<JSONObject>()

    init {
        load()
    }

    @Synchronized
    fun play(mediaId: String, playlistId: String, startedAt: Long, durationMs: Long, completed: Boolean) {
        events.addLast(
            JSONObject()
                .put("mediaId", mediaId)
                .put("playlistId", playlistId)
                .put("startedAt", formatRfc3339(startedAt))
                .put("durationMs", durationMs)
                .put("completed", completed),
        )
        while (events.size > MAX_EVENTS) {
            events.removeFirst()
        }
        save()
    }

    /**
     * Record an error: log it, add it to the on-screen trail, and queue it for the server
     * unless the same [dedupeKey] was queued within [DEDUPE_MS].
     */
    @Synchronized
    fun error(kind: String, message: String, dedupeKey: String = kind + ":" + message) {
        val now = Clock.now()
        // A char is at least one UTF-8 byte, so take(MAX_MESSAGE) drops nothing fitUtf8 would keep
        // and only bounds the scan.
        val clean = fitUtf8(message.take(MAX_MESSAGE), MAX_MESSAGE)
        AppLog.w("device error [$kind] ${clean.take(LOG_MESSAGE_CHARS)}")
        // On-screen trail: a repeat of the previous message replaces its line,
        // with a repeat count; each line is dated.
        val line = kind + ": " + clean.take(LOG_MESSAGE_CHARS)
        // Three identical errors in a row leave one line ending "(x3)", not three lines.
        if (line == lastRecent) {
            recent.removeFirst() // same message: the (x N) refresh REPLACES the line, not joins it
        } else {
            repeats = 0
        }
        lastRecent = line
        repeats++
        val date = SimpleDateFormat("dd/MM HH:mm:ss", Locale.ROOT).format(Date(now))
        recent.addFirst("$date $line" + if (repeats > 1) "  (x$repeats)" else "")
        while (recent.size > RECENT_SHOWN) {
            recent.removeLast()
        }
        // Monotonic time, so wall-clock changes neither extend nor cut short the dedupe window.
        val nowMono = android.os.SystemClock.elapsedRealtime()
        // Elvis binds tighter than "<": a key never queued yields Long.MAX_VALUE, which is not
        // below DEDUPE_MS, so it is queued.
        if (lastQueued[dedupeKey]?.let { nowMono - it } ?: Long.MAX_VALUE < DEDUPE_MS) {
            return
        }
        lastQueued[dedupeKey] = nowMono
        errors.addLast(
            JSONObject()
                .put("at", formatRfc3339(now))
                .put("kind", kind)
                .put("message", clean),
        )
        // Over the cap the oldest queued errors are lost, even if never sent.
        while (errors.size > MAX_ERRORS) {
            errors.removeFirst()
        }
        save()
    }

    /**
     * Wipe the queued events and errors, the recent-errors trail and the dedupe timers,
     * and persist the empty queue.
     */
    @Synchronized
    fun clear() {
        events.clear()
        errors.clear()
        recent.clear()
        lastRecent = ""
        lastQueued.clear()
        save()
    }


    /**
     * Runs until its coroutine is cancelled; cancellation lands at one of the delay calls.
     */
    suspend fun run(paired: () -> Boolean) {
        delay(FIRST_SEND_MS)
        while (true) {
            if (paired()) {
                withContext(Dispatchers.IO) {
                    // Drain fully: if a backlog exceeded one batch, keep sending until empty.
                    while (sendOnce()) Unit
                }
            }
            delay(SEND_EVERY_MS)
        }
    }

    // One bounded batch; true when it was accepted AND more remains queued (keep draining).
    private fun sendOnce(): Boolean {
        val ev: List<JSONObject>
        val er: List<JSONObject>
        // Snapshot bounded to the per-call limits.
        synchronized(this) {
            if (events.isEmpty() && errors.isEmpty()) return false
            ev = events.take(MAX_EVENTS_PER_CALL)
            er = errors.take(MAX_ERRORS_PER_CALL)
        }
        val body = JSONObject()
            .put("events", JSONArray(ev))
            .put("errors", JSONArray(er))
            .toString()
        val req = Request.Builder()
            .url(Device.serverUrl + "/api/device/events")
            .header("X-Device-Key", Device.key)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        var accepted = false
        var drained = false
        try {
            Device.http.newCall(req).execute().use { r ->
                val body = r.body.string()
                accepted = r.isSuccessful
                lastSendResult = if (accepted) {
                    "ok: sent ${ev.size} events, ${er.size} errors" + storedNote(body, ev.size, er.size)
                } else {
                    "failed: " + httpError(r.code, r.header("X-Request-Id"), body)
                }
                // Accepted OR deterministic client reject drains.
                drained = accepted || r.code == 400 || r.code == 413 || r.code == 422
            }
        } catch (e: Exception) {
            lastSendResult = "failed: ${e.message ?: e.javaClass.simpleName}"
        }
        AppLog.i("events $lastSendResult")
        // Other failures keep the backlog persisted for the next cycle.
        if (!drained) return false
        // Drop only what was SENT (not entries appended during the call), by exact entry identity.
        synchronized(this) {
            val sentEv = HashSet<Any?>(ev.size * 2)
            for (o in ev) sentEv.add(o)
            val sentEr = HashSet<Any?>(er.size * 2)
            for (o in er) sentEr.add(o)
            // Entries the ring caps evicted during the call are simply not found; new entries
            // stay.
            events.removeAll { sentEv.contains(it) }
            errors.removeAll { sentEr.contains(it) }
            save()
            // A drained reject returns false, so the rest waits for the next cycle.
            return accepted && (events.isNotEmpty() || errors.isNotEmpty())
        }
    }

    /** "" on an exact ack, or a note when the server reports storing other counts than were sent. */
    private fun storedNote(body: String, evSent: Int, erSent: Int): String = try {
        val j = JSONObject(body)
        // A missing count counts as an exact ack.
        val evIn = j.optInt("events", evSent)
        val erIn = j.optInt("errors", erSent)
        if (evIn == evSent && erIn == erSent) "" else " (server stored $evIn events, $erIn errors)"
    } catch (e: Exception) {
        ""
    }

    private fun load() {
        try {
            if (!file.isFile) return
            val o = JSONObject(file.readText())
            for (e in o.optJSONArray("events").objects()) {
                events.addLast(e)
            }
            for (e in o.optJSONArray("errors").objects()) {
                errors.addLast(e)
            }
        } catch (e: Exception) {
            // The unreadable file is overwritten by the next save.
            AppLog.w("events.json unreadable, starting empty", e)
        }
    }

    private fun save() {
        try {
            // Writing beside the file and renaming keeps a crash mid-write from leaving a
            // half-written events.json.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(JSONObject().put("events", JSONArray(events)).put("errors", JSONArray(errors)).toString())
            tmp.renameTo(file)
        } catch (e: Exception) {
            AppLog.w("could not save events.json", e)
        }
    }
}

/**
 * Truncate [s] at code-point boundaries so its UTF-8 encoding is at most [maxBytes].
 */
fun fitUtf8(s: String, maxBytes: Int): String {
    // With maxBytes 6, "aé€😀" (1+2+3+4 bytes) becomes "aé€"; with maxBytes 0 the result is empty.
    var bytes = 0
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        bytes += when {
            cp < 0x80 -> 1
            cp < 0x800 -> 2
            cp < 0x10000 -> 3
            else -> 4
        }
        if (bytes > maxBytes) return s.substring(0, i)
        // Steps two chars over a surrogate pair, so a cut never splits one.
        i += Character.charCount(cp)
    }
    return s
}
