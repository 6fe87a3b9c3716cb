/*
 * Drives the diagnostics menu of a paired player through raw keys, touches and dialog buttons
 * under Robolectric. The server's dispatcher answers the key that was current at setup with a
 * paired manifest, and any other key with an unpaired one carrying code NEW123. A test that
 * replaces the key therefore lands on the pairing screen. Helpers build KeyEvents, walk the view
 * tree to find a button by its label, and read the latest dialog and the notice text.
 */
package top.draronor.signage

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val server = MockWebServer()
    private lateinit var player: Player
    private val a get() = player.activity
    private val menu get() = a.findViewById<View>(R.id.diagnostics)

    @Before fun start() {
        // The first key is paired; any other gets a pairing code.
        val paired = Device.key
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse.Builder().body(
                if (request.headers["X-Device-Key"] == paired) pairedJson()
                else """{"status":"unpaired","code":"NEW123","codeExpiresIn":600,"pollSeconds":30}""",
            ).build()
        }
        server.start()
        player = Player(server.url("/").toString())
        // Every test starts from a paired manifest, so the menu's status has a display to name.
        assertTrue(player.runUntil { a.manifests.manifest.value is Paired })
    }

    @After fun stop() = server.close()

    /**
     * The KeyEvent arguments are down time, event time, action, code, repeat, meta state, device
     * id, scan code and flags; only action, code, repeat and flags vary here.
     */
    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0, flags: Int = 0) =
        a.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat, 0, 0, 0, flags))

    /**
     * Imitates a held key as the framework reports one: a down, then a repeated down flagged
     * FLAG_LONG_PRESS, then an up flagged FLAG_CANCELED_LONG_PRESS.
     */
    private fun longPress(code: Int) {
        key(code)
        key(code, repeat = 1, flags = KeyEvent.FLAG_LONG_PRESS)
        key(code, KeyEvent.ACTION_UP, flags = KeyEvent.FLAG_CANCELED_LONG_PRESS)
    }

    /**
     * Lists the root and every descendant depth first, with the root at the head.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun click(root: View, label: String) =
        assertTrue(label, views(root).filterIsInstance<Button>().first { it.text == label }.performClick())

    /**
     * getLatestDialog returns the most recently shown dialog, so each call right after a click
     * reads the dialog that click opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun notice() = a.findViewById<TextView>(R.id.notice).text.toString()

    @Test fun menuOpensTheMenuWhoseStatusNamesThePairedDisplay() {
        key(KeyEvent.KEYCODE_MENU)
        assertTrue(menu.visibility == View.VISIBLE)
        val texts = player.texts(menu)
        assertTrue(texts.toString(), texts.contains("Lobby (d1)"))
        for (card in listOf("Status", "Connection", "Playback", "Storage", "Problems")) assertTrue(card, texts.contains(card))
        key(KeyEvent.KEYCODE_MENU)
        assertFalse(menu.visibility == View.VISIBLE)
    }

    @Test fun theServerFieldTakesOnlyHttpAddressesAndResetsToTheDefault() {
        val before = Device.serverUrl
        key(KeyEvent.KEYCODE_MENU)
        click(menu, "Change server")
        dialog().findViewById<EditText>(R.id.dialogInput).setText("ftp://127.0.0.1/")
        click(dialog(), "Save")
        assertEquals("Only http:// or https:// addresses", notice())
        // The refused ftp address leaves the stored server as it was.
        assertEquals(before, Device.serverUrl)

        click(menu, "Change server")
        assertEquals(before, dialog().findViewById<EditText>(R.id.dialogInput).text.toString())
        dialog().findViewById<EditText>(R.id.dialogInput).setText("http://127.0.0.1:9/")
        click(dialog(), "Save")
        // The saved address comes back without its trailing slash.
        assertEquals("http://127.0.0.1:9", Device.serverUrl)
        // Changing the server clears the current manifest.
        assertEquals(null, a.manifests.manifest.value)

        click(menu, "Change server")
        click(dialog(), "Default")
        assertFalse(Device.serverUrlIsOverridden)
        assertEquals("Server reset to ${Device.serverUrl}", notice())
    }

    @Test fun unlinkAfterItsConfirmGivesANewKeyAndANewPairingCode() {
        val key = Device.key
        key(KeyEvent.KEYCODE_MENU)
        click(menu, "Unlink")
        click(dialog(), "Cancel")
        assertEquals(key, Device.key)
        click(menu, "Unlink")
        click(dialog(), "Unlink")
        assertFalse(menu.visibility == View.VISIBLE)
        assertTrue(player.runUntil { a.screens.shown == Screens.Shown.PAIRING })
        assertNotEquals(key, Device.key)
        assertTrue(player.texts().contains("NEW123"))
    }

    @Test fun theMenuClosesAfterTwoMinutesWithoutInput() {
        key(KeyEvent.KEYCODE_MENU)
        // No span alone reaches two minutes. 100 seconds of quiet is not enough, and the key
        // restarts the count, so the menu closes only after the final 21 bring the quiet time to
        // 121.
        skip(100)
        // Input keeps it open.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        skip(100)
        assertTrue(menu.visibility == View.VISIBLE)
        skip(21)
        assertFalse(menu.visibility == View.VISIBLE)
    }

    @Test fun backHintsWhenShortAndLongPressesOrCornerTapsOpenTheMenu() {
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertFalse(menu.visibility == View.VISIBLE)
        assertEquals("Hold BACK or press MENU for diagnostics", notice())

        longPress(KeyEvent.KEYCODE_BACK)
        assertTrue(menu.visibility == View.VISIBLE)
        // BACK leaves the log for the status first, then closes.
        click(menu, "Log")
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(menu.visibility == View.VISIBLE)
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(menu.visibility == View.VISIBLE)

        // A plain OK does nothing; a long one opens.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        assertFalse(menu.visibility == View.VISIBLE)
        longPress(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(menu.visibility == View.VISIBLE)
        key(KeyEvent.KEYCODE_MENU)

        // Four taps at (10, 10), near the top-left corner, leave the menu shut; the fifth opens
        // it.
        repeat(4) { a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)) }
        assertFalse(menu.visibility == View.VISIBLE)
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertTrue(menu.visibility == View.VISIBLE)
    }
}
