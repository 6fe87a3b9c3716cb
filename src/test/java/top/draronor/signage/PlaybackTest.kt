/*
 * Plays real PNG images through the whole player under Robolectric. start serves a paired manifest
 * with one playlist built from name and bytes pairs. The dispatcher answers /api/device/manifest
 * with the current manifest string and every other path from the media map after a one-second
 * delay. Because the dispatcher reads manifest and media on each request, a test can change either
 * later. plays reads the events.json file under Device.dir and returns its events, or an empty
 * list when there is no file.
 */
package top.draronor.signage

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest {
    private val server = MockWebServer()
    private val media = HashMap<String, ByteArray>()
    private var manifest = ""

    /**
     * An 8 by 8 image filled with one colour, encoded as PNG at quality 100.
     */
    private fun png(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Serves a paired manifest with one playlist of [items] (name to bytes); media take a second. */
    private fun start(items: List<Pair<String, ByteArray>>, shuffle: Boolean = false, timezone: String = "UTC", durationMs: Int = 1_000, transition: String = "cut"): Player {
        server.start()
        val list = JSONArray()
        for ((name, bytes) in items) {
            media[name] = bytes
            list.put(JSONObject().put("mediaId", name).put("kind", "image").put("durationMs", durationMs).put("sha256", sha256(bytes))
                .put("size", bytes.size).put("url", server.url("/media/$name").toString()))
        }
        // pairedJson names main as the default playlist, so this one plays.
        val playlist = JSONObject().put("id", "main").put("shuffle", shuffle).put("transition", transition).put("items", list)
        manifest = pairedJson(timezone = timezone, playlists = JSONArray().put(playlist).toString())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                if (path == "/api/device/manifest") return MockResponse.Builder().body(manifest).build()
                // The delay keeps each download unfinished for a second, long enough for the
                // preparing screen to be seen.
                return MockResponse.Builder().bodyDelay(1, TimeUnit.SECONDS)
                    .body(Buffer().write(media.getValue(path.removePrefix("/media/")))).build()
            }
        }
        return Player(server.url("/").toString())
    }

    @After fun stop() = server.close()

    private fun plays() = File(Device.dir, "events.json").takeIf { it.isFile }
        ?.let { JSONObject(it.readText()).getJSONArray("events").objects() }.orEmpty()

    @Test fun aDownloadedImagePlaysHidesThePreparingScreenAndIsRecorded() {
        val player = start(listOf("blue" to png(Color.BLUE)))
        val a = player.activity
        assertTrue(player.runUntil { a.screens.shown == Screens.Shown.PREPARING })
        assertTrue(player.runUntil { a.playback.nowMediaId() == "blue" && a.screens.shown == null })
        assertTrue(a.playback.status.startsWith("image blue"))
        assertTrue(player.runUntil { plays().isNotEmpty() })
        val play = plays()[0]
        assertEquals("blue", play.getString("mediaId"))
        assertEquals("main", play.getString("playlistId"))
        assertTrue(play.getBoolean("completed"))
    }

    @Test fun aFileThatFailsIsSkippedAndAloneItLeavesTheUnplayableScreen() {
        val player = start(listOf("broken" to "not an image".toByteArray(), "red" to png(Color.RED)))
        val a = player.activity
        // Waits for at least three plays of red within 30 seconds of looper time.
        assertTrue(player.runUntil(30.0) { plays().count { it.getString("mediaId") == "red" } >= 3 })
        // Tried once, then passed over for ten minutes.
        val failures = a.events.recentErrors().filter { "playback: cannot decode image" in it }
        assertEquals(a.events.recentErrors().toString(), 1, failures.size)
        // The error carries no repeat count, so broken was not tried again in that time.
        assertTrue(failures[0], "(x" !in failures[0])

        media.remove("red")
        // Drops the red entry, the last in the items array, and leaves broken alone.
        manifest = manifest.replace(Regex(""",\{"mediaId":"red".*?\}\]"""), "]")
        a.manifests.refreshNow()
        assertTrue(player.runUntil { a.screens.shown == Screens.Shown.UNPLAYABLE })
        assertTrue(player.texts().contains("The media can't be played"))
    }

    @Test fun aShuffledRoundNeverOpensWithTheItemPlayedLast() {
        val player = start(listOf("a" to png(Color.GREEN), "b" to png(Color.YELLOW)), shuffle = true, durationMs = 1)
        // Until both files are on disk the one that is plays alone.
        assertTrue(player.runUntil { player.activity.cache.counts().present == 2 })
        val before = plays().size + 1
        assertTrue(player.runUntil { plays().size >= before + 12 })
        val order = plays().drop(before).map { it.getString("mediaId") }
        // No item plays twice in a row; with two items they must alternate, across round
        // boundaries too.
        assertTrue(order.toString(), order.zipWithNext().none { (x, y) -> x == y })
    }

    @Test fun anEmptyPlaylistShowsNothingToPlayWithTheDisplayClockAndAnUnknownZoneIsReportedOnce() {
        val player = start(emptyList(), timezone = "Mars/Olympus")
        val a = player.activity
        assertTrue(player.runUntil { a.screens.shown == Screens.Shown.IDLE })
        skip(20)
        player.runUntil(1.0)
        val texts = player.texts()
        assertEquals("Lobby", texts[0])
        // The expected clock uses the device's default zone, since the display's zone is unknown.
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }.format(Date(Clock.now()))
        assertEquals(clock, texts[1])
        assertTrue(texts.contains("Nothing to play right now"))
        val zone = a.events.recentErrors().filter { "unknown time zone \"Mars/Olympus\"" in it }
        assertEquals(1, zone.size)
        assertTrue(zone[0], "(x" !in zone[0])
    }

    @Test fun aStopDuringAFadeLeavesNoCurtainOverTheNextStart() {
        // Frames follow the looper clock, so animations take their time.
        ShadowChoreographer.setPaused(true)
        val player = start(listOf("a" to png(Color.GREEN), "b" to png(Color.YELLOW)), transition = "fade")
        val a = player.activity
        val curtain = a.findViewById<View>(R.id.curtain)
        // Stopped while the curtain rises before a swap.
        var last = 0f
        // Waits until the curtain's alpha has risen since the last check but is still below 1,
        // which is partway through a fade-in.
        assertTrue(player.runUntil { (curtain.alpha > last && curtain.alpha < 1f).also { last = curtain.alpha } })
        player.controller.stop().start()
        assertTrue(player.runUntil { a.playback.nowMediaId() != null })
        player.runUntil(0.5)
        // Once playback has restarted, the curtain is fully transparent.
        assertEquals(0f, curtain.alpha)
    }
}
