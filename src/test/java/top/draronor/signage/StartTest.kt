package top.draronor.signage

import android.os.Looper
import android.widget.FrameLayout
import java.time.Duration
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()

    @Before fun start() = server.start()
    @After fun stop() = server.close()

    @Test fun startsFullScreenOnTheConnectingScreenWithItsStatusLine() {
        val player = Player(server.url("/").toString())
        assertEquals(Screens.Shown.CONNECTING, player.activity.screens.shown)
        // Before any poll the status line names the server.
        assertEquals(listOf("${server.hostName}:${server.port}"), player.texts())
        // The device key is made once and kept in the device prefs.
        assertEquals(Device.key, player.activity.getSharedPreferences("device", 0).getString("key", null))
    }

    @Test fun anUnpairedManifestShowsThePairingCodeAndQr() {
        server.enqueue(MockResponse.Builder().body("""{"status":"unpaired","code":"K7Q2PX","codeExpiresIn":600,"pollSeconds":30}""").build())
        val player = Player(server.url("/").toString())
        assertTrue(player.runUntil { player.activity.screens.shown == Screens.Shown.PAIRING })
        val tiles = player.activity.findViewById<CodeTilesView>(R.id.codeTiles)
        assertEquals("K7Q2PX", tiles.code)
        val qr = player.activity.findViewById<QrView>(R.id.qr).qr
        assertNotNull(qr)
        val host = "${server.hostName}:${server.port}"
        val texts = player.texts()
        assertTrue(texts.toString(), texts.any { it.contains(host) && it.startsWith("Open") })
        assertTrue(texts.toString(), texts.contains("$host/#/displays"))
        assertTrue(texts.toString(), texts.any { it.startsWith("New code in 9:") || it.startsWith("New code in 10:") })
        assertEquals("/api/device/manifest", server.takeRequest().url.encodedPath)
    }

    @Test fun aScreenHiddenWhileItFadesInFadesOutWhole() {
        // Frames follow the looper clock, so animations take their time.
        ShadowChoreographer.setPaused(true)
        val player = Player(server.url("/").toString())
        val screens = player.activity.screens
        val host = player.activity.findViewById<FrameLayout>(R.id.screens)
        fun step(ms: Int) = repeat(ms / 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        step(1000)
        screens.hide()
        step(1000)
        screens.showIdle(IdleReason.NoContent)
        step(300)
        screens.hide()
        // The fade-in would have ended by now, the fade-out not yet.
        step(250)
        assertEquals(1, host.childCount)
        step(500)
        assertEquals(0, host.childCount)
    }
}
