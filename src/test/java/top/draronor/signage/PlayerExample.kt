/*
 * The start: Android's part and no more. Under Robolectric it starts the app from its manifest and
 * MainActivity, points the device at a server through Device.serverUrl, runs the main looper in
 * step with real time and prints each screen the player shows, with a PNG of the window.
 *
 *   mvn -q test -Dtest=PlayerExample -Dplayer.server=http://127.0.0.1:8080 -Dplayer.seconds=60
 */
package top.draronor.signage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.TextureView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlayerExample {
    private val out = File("target/player").apply { mkdirs() }
    private var shots = 0

    @Test fun run() {
        // What a device would give ExoPlayer: a video decoder (here one that passes data through)
        // and, below, the TextureView's surface.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("fake.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                    .setProfileLevels(arrayOf()).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
            ).build(),
        )
        ShadowMediaCodec.addDecoder("fake.avc.decoder", ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000) { i, o -> o.put(i) })

        val player = Player(System.getProperty("player.server", "http://127.0.0.1:8080"))
        val a = player.activity
        val video = a.findViewById<TextureView>(R.id.video)
        var surfaceGiven = false
        var lastKey = ""
        var lastTexts = listOf<String>()
        var printedAt = 0L
        var pictureAt = Long.MAX_VALUE
        println("player: server ${Device.serverUrl}")
        fun look() {
            if (!surfaceGiven && video.surfaceTextureListener != null) {
                video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), video.width, video.height)
                surfaceGiven = true
            }
            val shown = a.screens.shown
            val key = shown?.name ?: "playing ${a.playback.nowMediaId()}"
            val texts = player.texts()
            val now = System.currentTimeMillis()
            // A new screen is printed; new texts on the same one (the countdown, the progress) at
            // most every five seconds.
            if (key != lastKey || (texts != lastTexts && now - printedAt >= 5000)) {
                println("screen: $key $texts" + if (shown == null) " (${a.playback.status})" else "")
                printedAt = now
                lastTexts = texts
                // Its picture waits for the fade in to finish.
                if (key != lastKey) pictureAt = now + 1000
                lastKey = key
            }
            if (now >= pictureAt) {
                pictureAt = Long.MAX_VALUE
                shoot(a, key.replace(Regex("[^A-Za-z0-9]+"), "-"))
            }
        }
        look()
        player.runUntil(System.getProperty("player.seconds", "60").toDouble()) { look(); false }
        a.finish()
    }

    private fun shoot(a: MainActivity, name: String) {
        val root = a.window.decorView
        if (root.width == 0) return
        val window = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(window))
        // A TextureView drawn in software leaves its area transparent: lay the window over the
        // background colour.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(a.getColor(R.color.bg)); drawBitmap(window, 0f, 0f, null) }
        val file = File(out, "%02d-%s.png".format(++shots, name.lowercase()))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $file")
    }
}
