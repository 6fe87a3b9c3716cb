/*
 * Starts MainActivity under Robolectric through Player against a MockWebServer that is started
 * before and closed after each test, and checks what the first screens show. A response is queued
 * before Player is built, so that the first manifest poll gets it.
 */
package top.draronor.signage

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
        // runUntil steps the main looper for up to ten seconds of real time and fails at once if
        // any uncaught exception was recorded.
        assertTrue(player.runUntil { player.activity.screens.shown == Screens.Shown.PAIRING })
        val tiles = player.activity.findViewById<CodeTilesView>(R.id.codeTiles)
        assertEquals("K7Q2PX", tiles.code)
        val qr = player.activity.findViewById<QrView>(R.id.qr).qr
        assertNotNull(qr)
        val host = "${server.hostName}:${server.port}"
        val texts = player.texts()
        assertTrue(texts.toString(), texts.any { it.contains(host) && it.startsWith("Open") })
        assertTrue(texts.toString(), texts.contains("$host/#/displays"))
        // A codeExpiresIn of 600 seconds starts the countdown at 10:00, and it may read 9: once a
        // second has passed.
        assertTrue(texts.toString(), texts.any { it.startsWith("New code in 9:") || it.startsWith("New code in 10:") })
        // The player's first request is the manifest poll.
        assertEquals("/api/device/manifest", server.takeRequest().url.encodedPath)
    }
}
