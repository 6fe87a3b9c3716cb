/*
 * Checks under Robolectric that a boot-completed broadcast starts MainActivity as a new task, and
 * that the manifest's display orientation sets both the requested orientation and the stage layout
 * on a wide window. Each test gets its own MockWebServer. stage() serves one paired manifest with
 * the orientation swapped in, waits until it is parsed, then lets time pass before it returns the
 * stage view.
 */
package top.draronor.signage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.FrameLayout
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class BootAndOrientationTest {
    private val server = MockWebServer()

    @Before fun start() = server.start()
    @After fun stop() = server.close()

    @Test fun theBootBroadcastStartsThePlayer() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The condition never holds, so the looper simply runs for the span and the receiver gets
        // its chance to start the activity.
        runLooper(1.0) { false }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // An activity started from outside any task needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    private fun stage(orientation: String): FrameLayout {
        // Only the quoted "landscape" in pairedJson is replaced, which is the display's
        // orientation.
        server.enqueue(ok(pairedJson().replace("\"landscape\"", "\"$orientation\"")))
        val player = Player(server.url("/").toString())
        val a = player.activity
        assertTrue(player.runUntil { a.manifests.manifest.value is Paired })
        assertEquals(
            if (orientation == "portrait") ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            a.requestedOrientation,
        )
        // The grace period for the system to rotate the window.
        player.runUntil(2.5)
        return a.findViewById(R.id.stage)
    }

    @Test fun aPortraitDisplayOnAWideWindowTurnsTheStageAfterTheGracePeriod() {
        val stage = stage("portrait")
        val root = stage.parent as FrameLayout
        assertEquals(90f, stage.rotation)
        // Turned by 90 degrees, the stage takes the root's height as its width and the root's
        // width as its height, so after rotation it still fills the window.
        assertEquals(root.height, stage.layoutParams.width)
        assertEquals(root.width, stage.layoutParams.height)
    }

    @Test fun aLandscapeDisplayOnAWideWindowLeavesTheStageAlone() {
        val stage = stage("landscape")
        assertEquals(0f, stage.rotation)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, stage.layoutParams.width)
    }
}
