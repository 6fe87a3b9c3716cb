/*
 * Tests MediaCache download order, hash checks, resumed parts, backoff, pruning and the full-disk
 * case. want publishes a paired manifest with one playlist of the given items into a
 * MutableStateFlow. It then launches cache.run on that flow, with lambdas for the playing files
 * and the preferred hashes. The MockWebServer serves bodies in the order they are enqueued. Files
 * live in the media folder under Device.dir, named by their hash, with a .part suffix while
 * incomplete.
 */
package top.draronor.signage

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SHA-256 digest passed through hex; it serves both as the item's hash and as its file name.
 */
fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {
    private val server = MockWebServer()
    private val scope = MainScope()
    private val events by lazy { EventQueue() }
    private val cache by lazy { MediaCache(events) }
    private val dir by lazy { File(Device.dir, "media") }
    private val manifest = MutableStateFlow<Manifest?>(null)
    private val one = "the first picture".toByteArray()
    private val two = "the second picture, a little longer".toByteArray()

    @Before fun start() = server.start()

    @After fun stop() {
        scope.cancel()
        server.close()
    }

    private fun item(bytes: ByteArray, name: String, size: Long = bytes.size.toLong()) =
        Item(name, "image", 1_000, sha256(bytes), size, "image/png", server.url("/$name").toString())

    private fun want(vararg items: Item, playing: Set<String> = emptySet(), preferred: Set<String> = emptySet()) {
        manifest.value = Paired(30, null, DisplayInfo("d", "D", "landscape", "UTC"), "p", emptyList(), listOf(Playlist("p", false, "cut", items.toList())))
        scope.launch { cache.run(manifest, { playing }, { preferred }) }
    }

    private fun body(bytes: ByteArray, code: Int = 200) = MockResponse.Builder().code(code).body(Buffer().write(bytes))

    @Test fun downloadsThePreferredFilesFirstAndChecksTheirHash() {
        server.enqueue(body(two).build())
        server.enqueue(body(one).build())
        // two is preferred, so it is requested first even though it is listed second.
        want(item(one, "one"), item(two, "two"), preferred = setOf(sha256(two)))
        assertTrue(runLooper { cache.counts().present == 2 })
        assertEquals("/two", server.takeRequest().url.encodedPath)
        assertArrayEquals(one, cache.file(sha256(one))!!.readBytes())
        // The expected Counts are 2 and 2, followed by the combined size of both files twice.
        assertEquals(MediaCache.Counts(2, 2, (one.size + two.size).toLong(), (one.size + two.size).toLong()), cache.counts())
    }

    @Test fun aPartResumesWithRangeAtItsOwnOffsetOnly() {
        dir.mkdirs()
        // The first ten bytes stand as a partial download.
        File(dir, "${sha256(two)}.part").writeBytes(two.copyOf(10))
        server.enqueue(body(two.copyOfRange(10, two.size), 206).addHeader("Content-Range", "bytes 10-${two.size - 1}/${two.size}").build())
        want(item(two, "two"))
        assertTrue(runLooper { cache.file(sha256(two)) != null })
        // The request resumes at the part's length of 10.
        assertEquals("bytes=10-", server.takeRequest().headers["Range"])
        assertArrayEquals(two, cache.file(sha256(two))!!.readBytes())
    }

    @Test fun aRangeAnsweredAtAnotherOffsetOr416StartsOver() {
        dir.mkdirs()
        // Each file starts with a five-byte part.
        val parts = listOf(one, two).map { File(dir, "${sha256(it)}.part").apply { writeBytes(it.copyOf(5)) } }
        // one is answered from byte 0 although its part holds 5 bytes, and two gets 416. Both end
        // in an error, and both parts are removed.
        server.enqueue(body(one, 206).addHeader("Content-Range", "bytes 0-${one.size - 1}/${one.size}").build())
        server.enqueue(MockResponse.Builder().code(416).build())
        want(item(one, "one"), item(two, "two"))
        assertTrue(runLooper { events.recentErrors().size == 2 })
        assertFalse(parts.any { it.exists() })
        assertTrue(events.recentErrors().toString(), events.recentErrors().any { "unexpected Content-Range" in it })
    }

    @Test fun aHashMismatchDeletesThePartAndBacksOff() {
        server.enqueue(body("not the picture".toByteArray()).build())
        want(item(one, "one"))
        assertTrue(runLooper { events.recentErrors().isNotEmpty() })
        assertTrue(events.recentErrors()[0], "sha256 mismatch" in events.recentErrors()[0])
        assertFalse(File(dir, "${sha256(one)}.part").exists())
        // A new manifest syncs again at once, but the file waits out its backoff.
        manifest.value = (manifest.value as Paired).copy(pollSeconds = 31)
        runLooper(1.0) { false }
        assertEquals(1, server.requestCount)
        // The first retry waits 30 seconds, and by the twentieth the wait is capped at 30 minutes.
        assertEquals(30_000L, MediaCache.retryDelayMs(1))
        assertEquals(30 * 60_000L, MediaCache.retryDelayMs(20))
    }

    @Test fun filesNoLongerWantedAreDeletedButNeverTheOnePlaying() {
        dir.mkdirs()
        // Named by a hash with no .part suffix, so it counts as a finished file. It is not in the
        // manifest, but it is reported as playing.
        val playing = File(dir, sha256("on screen".toByteArray())).apply { writeText("on screen") }
        val old = File(dir, sha256("old".toByteArray())).apply { writeText("old") }
        server.enqueue(body(one).build())
        want(item(one, "one"), playing = setOf(playing.name))
        assertTrue(runLooper { cache.counts().present == 1 })
        assertTrue(playing.exists())
        assertFalse(old.exists())
    }

    @Test fun aFullDiskIsReportedAsStorage() {
        // 1 shl 50 bytes is more than the disk can hold, so nothing is requested.
        want(item(one, "one", size = 1L shl 50))
        assertTrue(runLooper { cache.storageFull })
        assertTrue(events.recentErrors()[0], events.recentErrors()[0].contains("storage: storage full"))
        assertEquals(0, server.requestCount)
        assertNull(cache.file(sha256(one)))
    }
}
