package top.draronor.signage

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/** Fetches the device manifest, remembers the latest, and keeps the server clock offset. */
class ManifestClient(
    private val cache: MediaCache,
    private val naturalOrientation: String,
    private val resolution: () -> String,
    private val nowMediaId: () -> String?,
) {
    private val saved = File(Device.dir, "manifest.json")

    /**
     * loadSaved reads saved, so saved must be declared above this line.
     */
    private val _manifest = MutableStateFlow(loadSaved())
    val manifest: StateFlow<Manifest?> = _manifest

    /** Human-readable outcome of the last fetch, for the Diagnostics screen. */
    @Volatile var lastResult = "not fetched yet"
        private set

    /** When the last fetch started. Unlike [receivedAt], a failed fetch still updates this. */
    @Volatile var lastAttemptAt = 0L
        private set

    /** When the server last handed us a manifest we could apply. */
    @Volatile var receivedAt = 0L
        private set

    /** When the server last handed us a manifest we could parse. */
    @Volatile var lastOkAt = 0L
        private set

    /** Did the last fetch fail? Drives the retry cadence below. */
    @Volatile var lastFailed = false
        private set

    /** Bumped by [forget]; a fetch that started before it must not apply its result. */
    @Volatile private var generation = 0

    /**
     * Conflated, so trySend never suspends and at most one wake is kept pending.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Poll the server now instead of waiting out the interval. */
    fun refreshNow() {
        wake.trySend(Unit)
    }

    /** Poll the server forever; [refreshNow] cuts the wait short. */
    suspend fun run() {
        while (true) {
            fetchOnce()
            // A failed fetch is retried after at most FAILURE_RETRY_SECONDS,
            // whatever the poll interval is set to.
            val wait = if (lastFailed) minOf(manifest.value?.pollSeconds ?: FAILURE_RETRY_SECONDS, FAILURE_RETRY_SECONDS)
                       else manifest.value?.pollSeconds ?: FAILURE_RETRY_SECONDS
            // Returns early on refreshNow. Because wake is conflated, several calls while waiting
            // cause only one extra fetch.
            withTimeoutOrNull(wait * 1000L) { wake.receive() }
        }
    }

    /** Forget the current manifest. */
    fun forget() {
        generation++
        saved.delete()
        _manifest.value = null
        lastOkAt = 0L
        lastResult = "not fetched yet"
        // [Clock.offsetMs] is not cleared here.
    }

    private suspend fun fetchOnce() {
        // Taken before the request, it also serves as the send time when the clock offset is
        // worked out below.
        lastAttemptAt = System.currentTimeMillis()
        val gen = generation
        try {
            val text = withContext(Dispatchers.IO) { get() }
            // Generation was captured before the request; if forget ran meanwhile, this result is
            // dropped without saving or publishing it.
            if (gen != generation) return
            val m = parseManifest(text)
            // Anchor the schedule clock to the server's time when it sends one.
            if (m is Paired) m.serverTime?.let { parseRfc3339(it)?.let { t -> setClockOffset(clockOffset(t, lastAttemptAt, System.currentTimeMillis())) } }
            // Saved before publishing, so what restarts see matches what was last shown. Only a
            // paired manifest gets the offset stamped in.
            withContext(Dispatchers.IO) { save(text, if (m is Paired) Clock.offsetMs else null) }
            // forget may have run while saving: what was saved is dropped too, and nothing published.
            if (gen != generation) { saved.delete(); return }
            lastOkAt = System.currentTimeMillis()
            receivedAt = lastOkAt
            lastFailed = false
            val now = when (m) {
                is Unpaired -> "ok: unpaired, code ${m.code}"
                is Paired -> "ok: paired to \"${m.display.name}\""
            }
            // Log only when the result changes.
            if (now != lastResult) AppLog.i("manifest $now")
            lastResult = now
            _manifest.value = m
        } catch (e: Exception) {
            // Rethrown so that cancelling the coroutine ends run() instead of counting as a failed
            // fetch.
            if (e is CancellationException) throw e
            lastFailed = true
            lastResult = "failed: " + (e.message ?: e.javaClass.simpleName)
            AppLog.w("manifest $lastResult")
        }
    }

    private fun setClockOffset(offset: Long) {
        val previous = Clock.offsetMs
        Clock.offsetMs = offset
        if (needsClockCorrection(offset)) {
            // A skew that was already being corrected and moved by no more than
            // two minutes is not reported again.
            val stable = previous != null && needsClockCorrection(previous) &&
                kotlin.math.abs(offset - previous) <= 120_000L
            if (!stable) AppLog.w("clock: device is ${-offset / 1000} s off the server; schedules use server time")
        } else if (previous != null && needsClockCorrection(previous)) {
            AppLog.i("clock: device clock is right again (${-offset / 1000} s), no correction")
        }
    }

    private fun get(): String {
        val counts = cache.counts()
        val (mem, memTotal) = Device.memoryMb()
        val url = (Device.serverUrl + "/api/device/manifest").toHttpUrl().newBuilder()
            .addQueryParameter("v", Device.appVersion)
            .addQueryParameter("o", naturalOrientation)
            .addQueryParameter("m", Device.model)
            .addQueryParameter("res", resolution())
            .addQueryParameter("free", (cache.freeBytes() / 1_000_000).toString())
            .addQueryParameter("cached", counts.present.toString())
            .addQueryParameter("total", counts.wanted.toString())
            // Device vitals for the fleet view; cpu and temperature are left out
            // when they cannot be read.
            .addQueryParameter("up", Device.uptimeSec.toString())
            .addQueryParameter("mem", mem.toString())
            .addQueryParameter("memt", memTotal.toString())
        Device.cpuPercent()?.let { url.addQueryParameter("cpu", it.toString()) }
        Device.temperature()?.let { (c, source) ->
            url.addQueryParameter("temp", c.toString())
            url.addQueryParameter("tsrc", source)
        }
        // The media the player has on screen, if any.
        nowMediaId()?.let { url.addQueryParameter("now", it) }
        // The size of the clock correction, in seconds.
        Clock.offsetMs?.let { url.addQueryParameter("skew", (kotlin.math.abs(it) / 1000).toString()) }
        val req = Request.Builder().url(url.build()).header("X-Device-Key", Device.key).build()
        Device.http.newCall(req).execute().use { resp ->
            val body = resp.body.string()
            if (!resp.isSuccessful) {
                // Include the server's request id in the error.
                throw IOException(httpError(resp.code, resp.header("X-Request-Id"), body))
            }
            return body
        }
    }

    private fun loadSaved(): Manifest? = try {
        if (saved.isFile) {
            val text = saved.readText()
            // Restoring the saved offset here means schedules use server time from startup, before
            // the first fetch.
            parseManifest(text).also { JSONObject(text).let { o -> if (o.has(SAVED_OFFSET_KEY)) Clock.offsetMs = o.getLong(SAVED_OFFSET_KEY) } }
        } else null
    } catch (e: Exception) {
        AppLog.w("saved manifest unreadable, ignoring it", e)
        null
    }

    private fun save(text: String, clockOffsetMs: Long?) {
        // Stamp the offset into the saved manifest so it survives a restart.
        val out = clockOffsetMs?.let { JSONObject(text).put(SAVED_OFFSET_KEY, it).toString() } ?: text
        // Written to a temp file and renamed over the old one, so a partly written file does not
        // replace the saved manifest.
        val tmp = File(saved.path + ".tmp")
        tmp.writeText(out)
        tmp.renameTo(saved)
    }

    companion object {
        const val FAILURE_RETRY_SECONDS = 30
        const val SAVED_OFFSET_KEY = "playerClockOffsetMs"
    }
}

/** A readable rendering of an error response, keeping the server's request id. */
fun httpError(code: Int, requestIdHeader: String?, body: String): String {
    var message: String
    var requestId = requestIdHeader
    try {
        val error = JSONObject(body).getJSONObject("error")
        message = error.optString("message") // empty, not null, when absent
        // A request id in the header takes precedence over one in the body.
        if (requestId == null) requestId = error.stringOrNull("requestId")
    } catch (_: Exception) {
        // Not the expected JSON error: fall back to the start of the raw text.
        message = body.take(120)
    }
    return buildString {
        append("HTTP ").append(code)
        if (requestId != null) append(" (request ").append(requestId).append(")")
        // A blank message is left off, giving for example "HTTP 503 (request abc)".
        if (message.isNotBlank()) append(": ").append(message)
    }
}
