/*
 * Tests EventQueue storage, batched sending, error deduplication and the crash rules. send
 * launches the queue's run loop with a condition that always holds, lets time pass, then runs the
 * looper until the given condition. body takes the next recorded request and returns its counts of
 * events and errors, asserting that the batch is not empty. Each test points Device.serverUrl at
 * its own MockWebServer and cancels the coroutine scope afterwards.
 */
package top.draronor.signage

import android.content.Context
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventQueueTest {
    private val server = MockWebServer()
    private val scope = MainScope()

    @Before fun start() {
        server.start()
        Device.serverUrl = server.url("/").toString()
    }

    @After fun stop() {
        scope.cancel()
        server.close()
    }

    /** Runs the queue's own send loop, paired, until [done]. */
    private fun send(queue: EventQueue, done: () -> Boolean): Boolean {
        scope.launch { queue.run { true } }
        skip(30)
        return runLooper(done = done)
    }

    private fun body(i: Int) = JSONObject(server.takeRequest().body!!.utf8())
        .let { it.getJSONArray("events").length() to it.getJSONArray("errors").length() }
        .also { assertTrue("request $i", it.first + it.second > 0) }

    @Test fun eventsAndErrorsPersistAndAreSentInBoundedBatchesUntilDrained() {
        val first = EventQueue()
        // One instance writes the entries and a second instance reads them, which shows the queue
        // is stored rather than held only in memory.
        repeat(600) { first.play("m$it", "p", 0, 1_000, true) }
        repeat(250) { first.error("app", "error $it") }
        // A restart reads the queue back; errors past the cap are dropped, oldest first.
        val queue = EventQueue()
        // All 600 events survive, but errors stop at 200 of the 250.
        assertEquals(600 to 200, queue.pending())

        repeat(2) { server.enqueue(MockResponse.Builder().body("{}").build()) }
        assertTrue(send(queue) { queue.pending() == 0 to 0 })
        // 600 events go out as a batch of 500 with all 200 errors, then a batch of 100 with none,
        // so one batch holds at most 500 events.
        assertEquals(500 to 200, body(1))
        assertEquals(100 to 0, body(2))
        assertTrue(queue.lastSendResult.startsWith("ok: sent 100 events"))
    }

    @Test fun aRefusedBatchIsDroppedAndAServerFailureKeepsIt() {
        val queue = EventQueue()
        queue.play("m", "p", 0, 1_000, true)
        server.enqueue(MockResponse.Builder().code(503).body("{}").build())
        // A 503 keeps the event queued and records the status in lastSendResult.
        assertTrue(send(queue) { server.requestCount == 1 })
        runLooper(1.0) { false }
        assertEquals(1 to 0, queue.pending())
        assertTrue(queue.lastSendResult, queue.lastSendResult.startsWith("failed: HTTP 503"))

        // Each of 400, 413 and 422 drops the batch, so the queue empties even though the server
        // answered with an error.
        for (code in listOf(400, 413, 422)) {
            val refused = EventQueue()
            server.enqueue(MockResponse.Builder().code(code).body("{}").build())
            assertTrue(send(refused) { refused.pending() == 0 to 0 })
        }
    }

    @Test fun aRepeatedErrorIsQueuedOnceAndCountedInTheTrail() {
        val queue = EventQueue()
        repeat(3) { queue.error("download", "HTTP 404") }
        queue.error("playback", "cannot decode image")
        // Three identical download errors count as one queued error; with the playback error that
        // gives 0 events and 2 errors.
        assertEquals(0 to 2, queue.pending())
        val trail = queue.recentErrors()
        assertEquals(2, trail.size)
        // The trail lists the newest first and marks a repeat with its count.
        assertTrue(trail[0], trail[0].endsWith("playback: cannot decode image"))
        assertTrue(trail[1], trail[1].endsWith("download: HTTP 404  (x3)"))
    }

    @Test fun aCrashFromTheLastRunIsReportedOnceAtTheNextStart() {
        File(Device.dir, "last-crash.txt").writeText("2026-01-01T00:00:00.000Z on thread main: boom")
        val player = Player(server.url("/").toString())
        assertTrue(player.activity.events.recentErrors().single().contains("app: crashed on last run: "))
        assertFalse(File(Device.dir, "last-crash.txt").exists())
        assertEquals(null, CrashHandler.takeLastCrash())
    }

    @Test fun threeCrashesWithinFiveMinutesStopTheRelaunch() {
        // The handler itself ends the process, so the rule is asked directly.
        val check = CrashHandler::class.java.getDeclaredMethod("recordCrashAndCheckLoop", Context::class.java, Long::class.java)
            .apply { isAccessible = true }
        val app = RuntimeEnvironment.getApplication()
        fun crashAt(minute: Long) = check.invoke(CrashHandler, app, minute * 60_000L) as Boolean
        assertFalse(crashAt(0))
        assertFalse(crashAt(1))
        // Crashes at minutes 0, 1 and 2 are three within five minutes, so the third returns true.
        assertTrue(crashAt(2))
        // The first two are older than five minutes by now.
        assertFalse(crashAt(6))
    }
}
