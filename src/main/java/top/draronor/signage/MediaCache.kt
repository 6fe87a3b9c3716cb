package top.draronor.signage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import okhttp3.Request

/**
 * The on-device media cache. Downloads missing files one at a time, preferred ones
 * first, verifies the sha256, never deletes what's playing and keeps a reserve of
 * free space.
 */
class MediaCache(
    private val events: EventQueue,
) {
    private val dir = File(Device.dir, "media").apply { mkdirs() }

    @Volatile
    private var counts = Counts(0, 0, 0, 0)
    data class Counts(val present: Int, val wanted: Int, val presentBytes: Long, val wantedBytes: Long)
    fun counts(): Counts = counts

    @Volatile
    var downloading: String? = null
        private set

    /** Bytes of the current download, including the part file's resume offset. */
    @Volatile
    var downloadedBytes = 0L
        private set

    /** Set when a download ran out of space; cleared at the start of each sync pass. */
    @Volatile
    var storageFull = false
        private set

    private val failures = HashMap<String, Pair<Int, Long>>()

    /** The file for a sha256 if it's cached (and looks right), else null. */
    fun file(sha256: String): File? = File(dir, sha256).takeIf { isSha256(sha256) && it.isFile }

    fun freeBytes(): Long = dir.usableSpace

    /** Called on the IO dispatcher when a file has been downloaded and verified. */
    @Volatile
    var onFileReady: (() -> Unit)? = null

    /** Syncs whenever the manifest is paired, then again when it changes or after [RESCAN_MS].
     *  [playing] is the set of files the player currently holds: the cache never deletes
     *  those, even if the manifest no longer wants them. [preferred] files download first. */
    suspend fun run(
        manifest: StateFlow<Manifest?>,
        playing: () -> Set<String>,
        preferred: () -> Set<String>,
    ) {
        while (true) {
            val s = manifest.value
            if (s is Paired) {
                withContext(Dispatchers.IO) { syncOnce({ manifest.value as? Paired }, playing, preferred) }
            }
            // Wakes on a new manifest instance (identity, not equality) or after RESCAN_MS,
            // whichever comes first, then syncs again.
            withTimeoutOrNull(RESCAN_MS) { manifest.first { it !== s } }
        }
    }

    private suspend fun syncOnce(newest: () -> Paired?, playing: () -> Set<String>, preferred: () -> Set<String>) {
        val paired = newest() ?: return
        val wanted = paired.wantedFiles()
        deleteUnwanted(wanted.keys, playing())
        updateCounts(wanted)
        val want = preferred()
        // sortedBy is stable, so preferred files come first and each group keeps the manifest's
        // order.
        val missing = wanted.keys.filter { file(it) == null }.sortedBy { if (it in want) 0 else 1 }
        storageFull = false
        for (sha256 in missing) {
            currentCoroutineContext().ensureActive()
            // The manifest is re-read before each file, so an item dropped mid-pass is skipped
            // rather than downloaded.
            val item = newest()?.wantedFiles()?.get(sha256) ?: continue  // left the playlist meanwhile
            if (!isSha256(sha256)) {
                events.error("download", "bad sha256 \"$sha256\" for media ${item.mediaId}")
                continue
            }
            val backoff = failures[sha256]
            // Still inside its backoff window: skipped this pass, retried on a later one.
            if (backoff != null && System.currentTimeMillis() < backoff.second) continue
            try {
                download(item)
                failures.remove(sha256)
                updateCounts(wanted)
                onFileReady?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: StorageFull) {
                storageFull = true
                events.error("storage", e.message ?: "storage full", "storage:$sha256")
            } catch (e: Exception) {
                val n = (backoff?.first ?: 0) + 1
                failures[sha256] = n to System.currentTimeMillis() + retryDelayMs(n)
                val msg = (e.message ?: e.javaClass.simpleName) + " for ${sha256.take(12)} (media ${item.mediaId})"
                // A write that fills the disk shows up as a plain IOException; only its message
                // tells it apart, and it still gets a backoff.
                if (isNoSpace(e)) {
                    storageFull = true
                    events.error("storage", msg, "storage:$sha256")
                } else {
                    events.error("download", msg, "download:$sha256:${e.message}")
                }
            } finally {
                // Cleared on success, failure and cancellation alike.
                downloading = null
            }
        }
    }

    /** Deletes every cached file not in [playing] and resets the failure backoff. */
    fun clear(playing: Set<String>) {
        // A playing file's .part stays too, since the suffix is stripped before the check.
        dir.listFiles()?.forEach { if (it.name.removeSuffix(".part") !in playing) it.delete() }
        failures.clear()
        counts = counts.copy(present = 0, presentBytes = 0)
    }

    private class StorageFull(message: String) : IOException(message)

    private fun deleteUnwanted(wanted: Set<String>, playing: Set<String>) {
        dir.listFiles()?.forEach {
            val sha256 = it.name.removeSuffix(".part")
            if (sha256 !in wanted && sha256 !in playing) {
                AppLog.i("cache: deleting ${it.name}, no longer in the manifest")
                it.delete()
            }
        }
    }

    private fun updateCounts(wanted: Map<String, Item>) {
        var present = 0
        var presentBytes = 0L
        for (sha256 in wanted.keys) {
            file(sha256)?.let { present++; presentBytes += it.length() }
        }
        // Negative (unknown) sizes count as zero in wantedBytes.
        counts = Counts(present, wanted.size, presentBytes, wanted.values.sumOf { it.size.coerceAtLeast(0) })
    }

    private suspend fun download(item: Item) {
        val sha256 = item.sha256
        val part = File(dir, "$sha256.part")
        var offset = if (part.isFile) part.length() else 0L
        // The part file is larger than the expected size: start over.
        if (item.size in 0 until offset) {
            part.delete()
            offset = 0L
        }
        downloading = sha256
        downloadedBytes = offset
        // For example, 500 MB expected with 200 MB on disk needs 300 MB + 100 MB reserve = 400 MB
        // free; an unknown size needs just the reserve.
        val needed = (if (item.size > 0) item.size - offset else 0) + FREE_SPACE_RESERVE_BYTES
        if (freeBytes() < needed) {
            throw StorageFull("storage full: need ${mb(needed)} MB for ${sha256.take(12)}, ${mb(freeBytes())} MB free")
        }
        // A part already at full size skips the request and goes straight to verification.
        if (item.size <= 0 || offset < item.size) {
            AppLog.i("cache: downloading ${sha256.take(12)} (${mb(item.size)} MB) from byte $offset")
            val call = Device.http.newCall(Request.Builder().url(item.url).apply {
                if (offset > 0) header("Range", "bytes=$offset-")
            }.build())
            call.execute().use { resp ->
                val resuming = resp.code == 206 &&
                    contentRangeStart(resp.header("Content-Range")) == offset
                when {
                    // A 206 starting at another offset cannot be appended, so the part is
                    // discarded.
                    resp.code == 206 && !resuming -> {
                        part.delete()
                        throw IOException("unexpected Content-Range ${resp.header("Content-Range")}")
                    }
                    resp.code == 416 -> {
                        part.delete()
                        throw IOException("HTTP 416, restarting the download")
                    }
                    !resp.isSuccessful -> throw IOException("HTTP ${resp.code}")
                }
                // Resuming appends; otherwise the part is truncated and the count restarts at
                // zero.
                if (!resuming) downloadedBytes = 0   // a 200 to a ranged GET means start over
                FileOutputStream(part, resuming).use { out ->
                    val input = resp.body.byteStream()
                    val buf = ByteArray(BUFFER_BYTES)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloadedBytes += n
                    }
                }
            }
        }
        val actual = sha256OfFile(part)
        if (actual != sha256) {
            part.delete()
            throw IOException("sha256 mismatch: got ${actual.take(12)}")
        }
        // Renamed only after the hash matches, so file() never returns unverified bytes.
        if (!part.renameTo(File(dir, sha256))) throw IOException("cannot rename ${part.name}")
        AppLog.i("cache: ${sha256.take(12)} ready")
    }

    companion object {
        const val RESCAN_MS = 60_000L
        const val FREE_SPACE_RESERVE_BYTES = 100_000_000L
        const val BUFFER_BYTES = 64 * 1024

        /** 30 s, doubling per failure in a row, capped at 30 min. */
        fun retryDelayMs(failuresInARow: Int): Long =
            minOf(30_000L shl (failuresInARow - 1).coerceIn(0, 6), 30 * 60 * 1000L)

        /**
         * Lowercase hex only, which also keeps the name usable as a plain file name in dir.
         */
        fun isSha256(s: String): Boolean = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

        /** The start offset of a `Content-Range: bytes start-end/total` header, or null when
         *  it's missing or malformed. */
        fun contentRangeStart(range: String?): Long? =
            range?.removePrefix("bytes ")?.substringBefore('-')?.trim()?.toLongOrNull()

        private fun isNoSpace(e: Exception): Boolean =
            e.message?.let { "ENOSPC" in it || "No space" in it } ?: false

        private fun mb(bytes: Long): Long = bytes / 1_000_000

        fun sha256OfFile(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use {
                val buf = ByteArray(BUFFER_BYTES)
                while (true) {
                    val n = it.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return hex(md.digest())
        }
    }
}
