/*
 * Tests the manifest poll and the pure helpers behind it. pairedJson builds the paired manifest
 * text used across these test files, with an optional poll interval, server time, time zone and
 * playlists; ok wraps a body in a 200 response. Clock.offsetMs is reset before and after each test
 * so that an offset cannot leak from one test into the next. Tests that use the player queue
 * responses on a MockWebServer and wait on the client's state; the rest call the parsing, error,
 * clock and device-fact functions directly.
 */
package top.draronor.signage

import android.content.Intent
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/**
 * When serverTime is null the key is left out of the JSON, not sent as null.
 */
fun pairedJson(pollSeconds: Int = 600, serverTime: String? = null, timezone: String = "UTC", playlists: String = "[]") = """
    {"status":"paired","pollSeconds":$pollSeconds,${serverTime?.let { "\"serverTime\":\"$it\"," } ?: ""}
     "display":{"id":"d1","name":"Lobby","orientation":"landscape","timezone":"$timezone"},
     "defaultPlaylistId":"main","schedules":[],"playlists":$playlists}
"""

fun ok(body: String) = MockResponse.Builder().body(body).build()

@RunWith(RobolectricTestRunner::class)
class ManifestClientTest {
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        Clock.offsetMs = null
    }

    @After fun stop() {
        server.close()
        Clock.offsetMs = null
    }

    @Test fun pollsWithTheDeviceFactsThenKeepsTheManifestAndTheServerClock() {
        val ahead = 10 * 60_000L
        // Both responses report a server time ten minutes ahead of the device.
        repeat(2) { server.enqueue(ok(pairedJson(pollSeconds = 5, serverTime = formatRfc3339(System.currentTimeMillis() + ahead)))) }
        val player = Player(server.url("/").toString())
        assertTrue(player.runUntil { player.activity.manifests.manifest.value is Paired })

        val first = server.takeRequest()
        assertEquals(Device.key, first.headers["X-Device-Key"])
        // Each of these names must appear as a query parameter on the first poll.
        for (fact in listOf("v", "o", "m", "res", "free", "cached", "total", "up", "mem", "memt")) {
            assertNotNull(fact, first.url.queryParameter(fact))
        }
        // The device clock is ten minutes behind the server's: it is corrected.
        assertTrue(Clock.correcting)
        assertTrue(abs(Clock.now() - System.currentTimeMillis() - ahead) < 5_000)

        val firstAt = player.activity.manifests.receivedAt
        skip(5)
        assertTrue(player.runUntil { server.requestCount == 2 && player.activity.manifests.receivedAt != firstAt })
        val second = server.takeRequest()
        // A CPU load needs two readings.
        assertNotNull(second.url.queryParameter("cpu"))
        // The reported skew falls within 590 to 600, which matches the ten-minute lead in seconds.
        assertTrue(second.url.queryParameter("skew")!!.toInt() in 590..600)

        // The next start finds the saved manifest and its clock offset before any poll.
        val offset = Clock.offsetMs
        Clock.offsetMs = null
        // This client is built on the same cache and asserted at once, with no looper run. It must
        // therefore read the stored manifest and offset while it is being constructed.
        val restarted = ManifestClient(player.activity.cache, "landscape", { "1x1" }, { null })
        assertEquals("Lobby", (restarted.manifest.value as Paired).display.name)
        assertEquals(offset, Clock.offsetMs)
    }

    @Test fun aFailedPollIsRetriedWithin30SecondsAndReadsAsTheServerError() {
        server.enqueue(ok(pairedJson(pollSeconds = 600)))
        server.enqueue(
            MockResponse.Builder().code(503).addHeader("X-Request-Id", "abc")
                .body("""{"error":{"message":"down for maintenance"}}""").build(),
        )
        server.enqueue(ok(pairedJson(pollSeconds = 600)))
        val player = Player(server.url("/").toString())
        val manifests = player.activity.manifests
        assertTrue(player.runUntil { manifests.manifest.value is Paired })
        // The queued 503 answers this forced refresh.
        manifests.refreshNow()
        assertTrue(player.runUntil { manifests.lastFailed })
        assertEquals("failed: HTTP 503 (request abc): down for maintenance", manifests.lastResult)
        // The last manifest stays while the server is away.
        assertTrue(manifests.manifest.value is Paired)

        skip(30)
        // The third queued response clears lastFailed.
        assertTrue(player.runUntil { server.requestCount == 3 && !manifests.lastFailed })
    }

    @Test fun aChangedDeviceClockFetchesAtOnce() {
        repeat(2) { server.enqueue(ok(pairedJson(pollSeconds = 600))) }
        val player = Player(server.url("/").toString())
        assertTrue(player.runUntil { server.requestCount == 1 })
        player.activity.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        assertTrue(player.runUntil { server.requestCount == 2 })
    }

    @Test fun errorTextKeepsTheRequestIdAndTheMessage() {
        // The header's id wins over the body's; a body without one still gives its id.
        assertEquals("HTTP 500 (request h1): boom", httpError(500, "h1", """{"error":{"message":"boom","requestId":"b1"}}"""))
        assertEquals("HTTP 500 (request b1): boom", httpError(500, null, """{"error":{"message":"boom","requestId":"b1"}}"""))
        // Not the JSON error: the start of the raw text; a blank message is left off.
        assertEquals("HTTP 502: Bad Gateway", httpError(502, null, "Bad Gateway"))
        assertEquals("HTTP 404 (request x)", httpError(404, "x", ""))
    }

    @Test fun manifestParsingClampsThePollAndRefusesWhatItDoesNotKnow() {
        // The poll interval is clamped: 1 becomes 5 and 86400 becomes 3600.
        assertEquals(5, parseManifest("""{"status":"unpaired","code":"A","pollSeconds":1}""").pollSeconds)
        assertEquals(3600, parseManifest("""{"status":"unpaired","code":"A","pollSeconds":86400}""").pollSeconds)
        // An unknown status makes parseManifest throw.
        assertTrue(runCatching { parseManifest("""{"status":"retired","pollSeconds":30}""") }.isFailure)
        val items = """[{"id":"p","items":[{"mediaId":"m","kind":"image","sha256":"ABC","url":"u"}]}]"""
        // The hash is stored in lowercase.
        assertEquals("abc", (parseManifest(pairedJson(playlists = items)) as Paired).playlists[0].items[0].sha256)
        // The offset is applied, so 10:00 at +07:00 equals 03:00 in UTC, and .5 and .500 are the
        // same fraction.
        assertEquals(parseRfc3339("2026-01-01T03:00:00.5Z"), parseRfc3339("2026-01-01T10:00:00.500+07:00"))
        assertNull(parseRfc3339("yesterday"))
    }

    @Test fun theClockIsCorrectedOnlyPastTwoMinutes() {
        // A 90-second offset is ignored, while 150 seconds in either direction is applied to the
        // 1_000 ms device time.
        assertEquals(1_000L, correctedTime(1_000L, 90_000L))
        assertEquals(151_000L, correctedTime(1_000L, 150_000L))
        assertEquals(-149_000L, correctedTime(1_000L, -150_000L))
        // Half the round trip is taken as the way back.
        assertEquals(1_000L, clockOffset(serverMs = 3_000, sentAtMs = 1_000, receivedAtMs = 3_000))
    }

    @Test fun deviceFactsReadTheRightZoneAndLoad() {
        // Millidegrees, decidegrees and degrees; beyond belief is null.
        assertEquals(45, thermalCelsius(45_000))
        // 45_000 is read as millidegrees and 450 as decidegrees, and both become 45.
        assertEquals(45, thermalCelsius(450))
        assertEquals(45, thermalCelsius(45))
        assertNull(thermalCelsius(0))
        assertNull(thermalCelsius(180_000))
        // The chip zone wins over a hotter battery zone; without one, the hottest.
        assertEquals(50, pickChipCelsius(listOf("battery" to 60_000L, "cpu-thermal" to 50_000L)))
        assertEquals(60, pickChipCelsius(listOf("battery" to 60_000L, "board" to 40_000L)))
        // For the aggregate cpu line, user, nice, system, idle and iowait sum to 1000, and idle
        // plus iowait give 850.
        val a = parseCpuLine("cpu  100 0 50 800 50 0 0 0 0 0")!!
        assertEquals(CpuTimes(1000, 850), a)
        // Between the readings the total grows by 100 and idle by 30, so 70 of 100 ticks were
        // busy: 70 percent.
        assertEquals(70, cpuLoadPercent(a, CpuTimes(1100, 880)))
        // With no change in the total there is no load to compute, so the result is null.
        assertNull(cpuLoadPercent(a, a))
        // A per-core line such as cpu0 is refused.
        assertNull(parseCpuLine("cpu0 1 2 3 4 5"))
        assertFalse(Device.serverUrl.endsWith("/"))
    }
}
