package top.draronor.signage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Decides what to show next and how to swap it onto the screen: images through [image], videos
 * through one [ExoPlayer] drawing into [video]. Runs inside the scope given to [start].
 */
internal class Playback(
    private val context: Context,
    val videoBox: FrameLayout,
    private val video: TextureView,
    val image: ImageView,
    private val outgoing: ImageView,
    val curtain: View,
    private val cache: MediaCache,
    private val events: EventQueue,
    val onMessage: (IdleReason?) -> Unit,
) {
    private var job: Job? = null

    @Volatile
    private var manifest: Paired? = null

    @Volatile
    var resolution: Resolution? = null
        private set

    /** The item on the main screen. Null while the screen is idle or not yet started. */
    @Volatile
    var onScreen: Item? = null

    /** The item being prepared behind it. */
    @Volatile
    private var preparing: Item? = null

    private var player: ExoPlayer? = null

    /** Events of the video being played; null while no video is being played. */
    private var videoEvents: Channel<VideoEvent>? = null

    /** Wakes the loop when a manifest arrives or a download finishes. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private var order: List<Int> = emptyList()
    private var orderKey = ""
    private var pos = 0
    private var lastIndex = -1

    /** Sha256 to epoch millis until which that file is skipped. */
    private val badUntil = HashMap<String, Long>()

    /** Time zone ids already reported as unknown, so each is reported only once. */
    private val reportedZones = HashSet<String>()

    /** Whether playback is happening, and if not, why. */
    @Volatile
    var status: String = "not started"
        private set

    /** Natural frame size and pixel aspect ratio of the current video. */
    private var videoSize: VideoSize = VideoSize.UNKNOWN

    private val listener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // Events that arrive while no video is playing find a null channel and are dropped.
            videoEvents?.trySend(VideoEvent.FirstFrame)
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) {
                videoEvents?.trySend(VideoEvent.Ended)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            videoEvents?.trySend(
                VideoEvent.Failed("${error.errorCodeName}: ${error.cause?.message ?: error.message}"),
            )
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            videoSize = size
            fitVideo()
        }
    }

    init {
        videoBox.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitVideo() }
    }

    /** Media id currently on screen, for reporting. */
    fun nowMediaId(): String? = onScreen?.mediaId

    /** Sha256s of the items on screen and being prepared. */
    fun playingShas(): Set<String> = setOfNotNull(onScreen?.sha256, preparing?.sha256)

    /** Sha256s of the resolved playlist. */
    fun preferredShas(): Set<String> {
        val m = manifest ?: return emptySet()
        val id = resolution?.playlistId ?: return emptySet()
        return m.playlist(id)?.items?.map { it.sha256 }?.toSet().orEmpty()
    }

    fun update(m: Paired) {
        manifest = m
        wake.trySend(Unit)
    }

    /** A downloaded file is on disk; reconsider what can be shown now. */
    fun fileReady() {
        wake.trySend(Unit)
    }

    fun start(scope: CoroutineScope) {
        // A second start while running does nothing.
        if (job != null) return
        val player = ExoPlayer.Builder(context).build()
        player.setVideoTextureView(video)
        player.addListener(listener)
        this.player = player
        job = scope.launch { loop() }
    }

    fun stop() {
        job?.cancel()
        job = null
        player?.release()
        player = null
        onScreen = null
        preparing = null
        // Forces the play order to be rebuilt from the start after a restart.
        orderKey = ""
        image.setImageDrawable(null)
        image.visibility = View.GONE
        // A fade still running would end at its own target and cover the next start.
        curtain.animate().cancel()
        curtain.alpha = 0f
        resetSlide()
        status = "stopped"
    }

    /** Cancels the loop and waits until it has really finished with a file. */
    suspend fun stopAndJoin() {
        // Read before stop clears it, so the join waits for the cancelled loop.
        val running = job
        stop()
        running?.join()
    }

    private suspend fun loop() {
        while (true) {
            val m = manifest
            if (m == null) {
                // No manifest yet: wait for one, but look again now and then.
                withTimeoutOrNull(IDLE_RECHECK_MS) { wake.receive() }
                continue
            }
            when (val next = pickNext(m)) {
                is Pick.Play -> play(next.item, next.file, next.playlist)
                is Pick.Idle -> {
                    showIdle(next.text, next.why)
                    withTimeoutOrNull(IDLE_RECHECK_MS) { wake.receive() }
                }
            }
        }
    }

    private sealed class Pick {
        class Play(val item: Item, val file: File, val playlist: Playlist) : Pick()
        class Idle(val text: String, val why: IdleReason) : Pick()
    }

    private fun pickNext(m: Paired): Pick {
        // Stored on every pick so preferredShas follows the current schedule.
        val res = resolve(m.schedules, m.defaultPlaylistId, Clock.now(), zone(m.display.timezone))
            .also { resolution = it }
        val playlist = res.playlistId?.let { m.playlist(it) }
        if (playlist == null || playlist.items.isEmpty()) {
            return Pick.Idle(context.getString(R.string.idle_no_content), IdleReason.NoContent)
        }

        // Rebuild the play order when the playlist itself changed.
        val key = playlist.id + playlist.shuffle + playlist.items.joinToString(",") {
            "${it.mediaId}:${it.sha256}:${it.durationMs}"
        }
        // An unchanged playlist keeps its position across manifest updates.
        if (key != orderKey) {
            orderKey = key
            order = newOrder(playlist)
            pos = 0
        }

        val now = System.currentTimeMillis()
        // Each call looks at every slot at most once. Missing or skipped files are passed over,
        // and wrapping past the end starts a new round.
        repeat(order.size) {
            if (pos >= order.size) {
                pos = 0
                // A shuffled playlist gets a fresh order every round.
                if (playlist.shuffle) order = newOrder(playlist)
            }
            val index = order[pos++]
            val item = playlist.items[index]
            val file = cache.file(item.sha256) ?: return@repeat
            // Entries are never removed. They stop counting once their time has passed.
            if ((badUntil[item.sha256] ?: 0L) > now) return@repeat
            // Remembered so the next shuffle does not open with this item.
            lastIndex = index
            return Pick.Play(item, file, playlist)
        }

        // Nothing playable: tell files still downloading apart from files that failed.
        val total = playlist.items.map { it.sha256 }.toSet()
        // Counts distinct files, so an item listed twice counts once. If every file is on disk yet
        // none could be picked, they are all skipped as bad.
        val have = total.count { cache.file(it) != null }
        return if (have < total.size) {
            Pick.Idle(
                context.resources.getQuantityString(
                    R.plurals.idle_downloading, total.size, have, total.size,
                ),
                IdleReason.Downloading(have, total.size),
            )
        } else {
            Pick.Idle(context.getString(R.string.idle_unplayable), IdleReason.Unplayable)
        }
    }

    private fun newOrder(pl: Playlist): List<Int> {
        if (!pl.shuffle) return pl.items.indices.toList()
        val list = pl.items.indices.shuffled().toMutableList()
        // Never start with the item that was picked last.
        if (list.size > 1 && list[0] == lastIndex) list[0] = list[1].also { list[1] = list[0] }
        return list
    }

    private fun zone(id: String): TimeZone =
        zoneOrNull(id) ?: TimeZone.getDefault().also {
            if (reportedZones.add(id)) {
                events.error("app", "unknown time zone \"$id\", using the device zone ${it.id}")
            }
        }

    private fun showIdle(text: String, why: IdleReason) {
        player?.stop()
        image.setImageDrawable(null)
        image.visibility = View.GONE
        curtain.alpha = 0f
        resetSlide()
        onScreen = null
        status = "idle: $text"
        onMessage(why)
    }

    private suspend fun play(item: Item, file: File, pl: Playlist) {
        // With nothing on screen there is nothing to transition from.
        val transition = if (onScreen == null) Transition.CUT else transitionOf(pl.transition)
        preparing = item
        // Reported in the finally block, so a failed attempt is reported too.
        var played = 0L
        var start = 0L
        var ok = false
        // Whether the old picture is being held for a slide; undone once the item is done.
        var slid = false
        try {
            status = "${item.kind} ${item.mediaId} (${item.sha256.take(12)}) from playlist ${pl.id}"
            val beforeSwap: suspend () -> Unit = { this.beforeSwap(transition) { slid = it } }
            val afterSwap: suspend () -> Unit = {
                this.afterSwap(item, transition, slid) { startedAt, shownAt ->
                    played = startedAt
                    start = shownAt
                }
            }
            ok = if (item.kind == "video") {
                playVideo(item, file, beforeSwap, afterSwap)
            } else {
                playImage(item, file, beforeSwap, afterSwap)
            }
        } finally {
            preparing = null
            if (slid) resetSlide()
            // played is set only in afterSwap, so an item that never reached the screen is not
            // reported. One that did is reported with ok false if it failed or was cancelled.
            if (played > 0) {
                events.play(
                    item.mediaId, pl.id, played,
                    SystemClock.elapsedRealtime() - start, ok,
                )
            }
        }
    }

    /**
     * Puts the picture now on screen into [outgoing], above the incoming view. Returns false when
     * there is no picture to hold.
     */
    fun holdOutgoing(): Boolean {
        val frame = if (onScreen?.kind == "video") {
            // Copy of the current frame. It is null when the texture has nothing to give, and then
            // no slide happens.
            video.bitmap
        } else {
            (image.drawable as? BitmapDrawable)?.bitmap
        } ?: return false
        outgoing.setImageBitmap(frame)
        outgoing.translationX = 0f
        outgoing.visibility = View.VISIBLE
        return true
    }

    /** Slides [incoming] in from the right while the held picture leaves to the left. */
    suspend fun slideIn(incoming: View) {
        // A slide replaces the fade, so the curtain must not cover the incoming view.
        curtain.alpha = 0f
        val width = incoming.width.toFloat()
        // Starts the incoming view one full width to the right, just off its own area.
        incoming.translationX = width
        outgoing.animate().translationX(-width).setDuration(SLIDE_MS).start()
        incoming.animate().translationX(0f).setDuration(SLIDE_MS).start()
        delay(SLIDE_MS)
        resetSlide()
    }

    /** Puts every sliding view back in place and drops the held picture. */
    private fun resetSlide() {
        outgoing.animate().cancel()
        image.animate().cancel()
        videoBox.animate().cancel()
        outgoing.visibility = View.GONE
        outgoing.setImageDrawable(null)
        outgoing.translationX = 0f
        image.translationX = 0f
        videoBox.translationX = 0f
    }

    private suspend fun playImage(
        item: Item, file: File,
        beforeSwap: suspend () -> Unit, afterSwap: suspend () -> Unit,
    ): Boolean {
        val bitmap = withContext(Dispatchers.IO) { decode(file) }
            ?: run {
                fail(item, "cannot decode image")
                return false
            }
        beforeSwap()
        image.setImageBitmap(bitmap)
        image.visibility = View.VISIBLE
        player?.stop()
        afterSwap()
        delay(if (item.durationMs > 0) item.durationMs else DEFAULT_IMAGE_MS)
        return true
    }

    private suspend fun playVideo(
        item: Item, file: File,
        beforeSwap: suspend () -> Unit, afterSwap: suspend () -> Unit,
    ): Boolean {
        val player = this.player ?: return false
        // Unlimited capacity means the listener's trySend never drops an event while a video is
        // running.
        val channel = Channel<VideoEvent>(Channel.UNLIMITED)
        videoEvents = channel
        // Over a video the old picture is held before the player loads the new file.
        val overVideo = onScreen?.kind == "video"
        try {
            if (overVideo) beforeSwap()
            player.playWhenReady = false
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            player.prepare()
            val first = withTimeoutOrNull(VIDEO_START_TIMEOUT_MS) { receiveFirstEvent(channel) }
            when (first) {
                null -> {
                    fail(item, "video showed no picture within ${VIDEO_START_TIMEOUT_MS / 1000} s")
                    return false
                }
                is VideoEvent.Failed -> {
                    fail(item, "cannot play video: ${first.message}")
                    return false
                }
                // A video that ends before any frame counts as played without ever reaching the
                // screen. afterSwap never runs, so it is not reported.
                VideoEvent.Ended -> return true
                // With an image on screen, the image stays up while the video prepares behind it.
                // The transition starts only once the video has a frame to show.
                VideoEvent.FirstFrame -> if (!overVideo) beforeSwap()
            }
            // The image is dropped only after the video has a frame, so the screen is never blank
            // in between.
            image.visibility = View.GONE
            image.setImageDrawable(null)
            player.play()
            afterSwap()

            // A known duration gets a 30 s grace, so a 60 s video may run 90 s before it counts as
            // stuck. An unknown duration is capped at four hours instead.
            val limit = if (player.duration != C.TIME_UNSET) player.duration + VIDEO_GRACE_MS else VIDEO_MAX_MS
            // Extra first-frame events do not end the wait. Only Ended, Failed or the timeout do.
            val end = withTimeoutOrNull(limit) { awaitEndEvent(channel) }
            return when (end) {
                VideoEvent.Ended -> true
                is VideoEvent.Failed -> {
                    fail(item, "video stopped: ${end.message}")
                    false
                }
                else -> {
                    fail(item, "video did not finish within ${limit / 1000} s")
                    false
                }
            }
        } finally {
            videoEvents = null
        }
    }

    /** Remembers a bad file and gives the screen a moment before trying something else. */
    private suspend fun fail(item: Item, message: String) {
        // Drops any held picture so it does not stay over the next item.
        resetSlide()
        events.error(
            "playback",
            "$message: ${item.sha256.take(12)} (media ${item.mediaId})",
            "playback:" + item.sha256,
        )
        // The file is passed over by pickNext for the next ten minutes.
        badUntil[item.sha256] = System.currentTimeMillis() + BAD_FILE_SKIP_MS
        delay(AFTER_FAILURE_PAUSE_MS)
    }

    suspend fun fadeCurtain(to: Float) {
        curtain.animate().alpha(to).setDuration(FADE_MS).start()
        delay(FADE_MS)
    }

    /** Sizes the video view to the video's aspect ratio inside [videoBox], cropping nothing. */
    private fun fitVideo() {
        // Non-square pixels widen or narrow the picture before it is fitted.
        val width = videoSize.width * videoSize.pixelWidthHeightRatio
        val height = videoSize.height.toFloat()
        val boxWidth = videoBox.width.toFloat()
        val boxHeight = videoBox.height.toFloat()
        if (width <= 0 || height <= 0 || boxWidth <= 0 || boxHeight <= 0) return
        // Fits inside the box without cropping. A 1920x1080 video in a 1080x1920 box scales by
        // min(0.5625, 1.78) = 0.5625 and becomes 1080x607.
        val scale = min(boxWidth / width, boxHeight / height)
        val pictureWidth = (width * scale).toInt()
        val pictureHeight = (height * scale).toInt()
        val box = video.layoutParams as FrameLayout.LayoutParams
        // Unchanged params are not set again, so no layout pass is requested for nothing.
        if (box.width == pictureWidth && box.height == pictureHeight) return
        video.layoutParams = FrameLayout.LayoutParams(pictureWidth, pictureHeight, Gravity.CENTER)
    }

    private fun decode(file: File): Bitmap? {
        // OutOfMemoryError is not an Exception, so it is caught on its own; the item is skipped.
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // The bounds-only pass decodes no pixels. A file BitmapFactory cannot read leaves the
            // size non-positive.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val metrics = context.resources.displayMetrics
            // At least 1, so the loop above always ends.
            val screenLong = max(metrics.widthPixels, max(metrics.heightPixels, 1))
            var sample = 1
            // Halves the image while the long side would still cover the screen's long side. For
            // an 8000 px image on a 1920 px screen: 8000/2 = 4000 and 8000/4 = 2000 both fit,
            // 8000/8 = 1000 does not, so sample is 4 and the result is 2000 px.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= screenLong) {
                sample *= 2
            }
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (t: OutOfMemoryError) {
            AppLog.e("out of memory decoding ${file.name}", t)
            null
        }
    }

    companion object {
        const val SLIDE_MS = 800L
        const val FADE_MS = 400L
        const val DEFAULT_IMAGE_MS = 10_000L

        /** How long a file that failed to play or decode is skipped. */
        const val BAD_FILE_SKIP_MS = 10L * 60 * 1000

        /** Pause after a failure, so a broken playlist does not spin. */
        const val AFTER_FAILURE_PAUSE_MS = 1000L

        /** How long the loop waits for a wake-up before looking again on its own. */
        const val IDLE_RECHECK_MS = 5000L

        /** How long a video may take to show its first frame. */
        const val VIDEO_START_TIMEOUT_MS = 30_000L

        /** Extra time allowed over the reported duration before a video is presumed stuck. */
        const val VIDEO_GRACE_MS = 30_000L
        const val VIDEO_MAX_MS = 4 * 60 * 60 * 1000L
    }

    sealed class VideoEvent {
        object FirstFrame : VideoEvent()
        object Ended : VideoEvent()
        class Failed(val message: String) : VideoEvent()
    }
}
