/*
 * Runs a full-screen, always-on signage display. onCreate builds the view and the components once
 * and wires their callbacks to each other. Each onStart opens a fresh coroutine scope that runs
 * the manifest client, the media cache, the event queue and a collector that renders every
 * manifest; onStop cancels it all. Rendering moves between the connecting, pairing and playing
 * screens. It also asks for the manifest's orientation and rotates the stage itself when the
 * window does not match. Keys and corner taps open the diagnostics panel, which calls back into
 * the public actions here.
 */
package top.draronor.signage

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.window.OnBackInvokedDispatcher

import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The orchestrator: it assembles the components (each holds its own state),
 * owns the background coroutine scope, and is the one place that maps
 * Manifest to components.
 */
class MainActivity : Activity() {

    private lateinit var root: FrameLayout
    private lateinit var stage: FrameLayout
    private lateinit var noticeView: TextView

    /**
     * These can be read from outside the activity, but they are assigned only once, in onCreate.
     */
    lateinit var manifests: ManifestClient
        private set
    lateinit var cache: MediaCache
        private set
    lateinit var events: EventQueue
        private set
    lateinit var screens: Screens
        private set
    internal lateinit var playback: Playback
        private set
    private lateinit var diagnostics: Diagnostics

    /** Background work lives exactly as long as the activity is started. */
    private var scope: CoroutineScope? = null
    /**
     * Kept apart from the other jobs so clearCache can stop and restart just the cache loop.
     */
    private var cacheJob: Job? = null
    private val clearing = Mutex()

    /** The orientation last asked of the system, when, and whether rotation was refused. */
    private var wantedOrientation: String? = null
    /**
     * Zero means no grace period is running: now minus zero is far above ROTATION_GRACE_MS, so
     * grace checks pass at once.
     */
    private var orientationRequestedAt = 0L
    /**
     * Once set, it stays true for this activity instance, and requestOrientation asks only for
     * UNSPECIFIED from then on.
     */
    private var rotationRefused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keep the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On API 28+, lets the window extend into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        hideSystemBars()

        root = findViewById(R.id.root)
        stage = findViewById(R.id.stage)
        noticeView = findViewById(R.id.notice)

        screens = Screens(this, findViewById(R.id.screens))
        events = EventQueue()
        // The queue is built first so that a crash stored from the previous run can be reported as
        // an error event.
        CrashHandler.takeLastCrash()?.let { events.error("app", "crashed on last run: $it") }

        cache = MediaCache(events)
        manifests = ManifestClient(
            cache = cache,
            naturalOrientation = naturalOrientation(),
            resolution = ::screenResolution,
            nowMediaId = { playback.nowMediaId() },
        )
        playback = Playback(
            this, findViewById(R.id.videoBox), findViewById(R.id.video),
            findViewById(R.id.image), findViewById(R.id.outgoing),
            findViewById(R.id.curtain), cache, events,
            onMessage = { reason -> if (reason == null) screens.hide() else screens.showIdle(reason) },
        )
        // Tells playback each time the cache has a file ready.
        cache.onFileReady = { playback.fileReady() }
        diagnostics = Diagnostics(this, findViewById(R.id.diagnostics))

        // Window size changes when the rotation actually takes effect.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitStageToOrientation() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+, BACK comes here and never finishes the activity. It steps back inside
            // diagnostics when they are open, otherwise it opens them.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { if (diagnostics.isOpen) diagnostics.back() else diagnostics.open() }
        }
        // Only the first 16 characters of the key hash are logged.
        AppLog.i("started ${Device.appVersion}, server ${Device.serverUrl}, " +
            "key sha256 ${Device.keyHash.take(16)}")
    }

    override fun onStart() {
        super.onStart()
        // A new MainScope on every start, on the main dispatcher, so render and the views are
        // touched on the UI thread.
        scope = MainScope().also { scope ->
            scope.launch { manifests.run() }
            cacheJob = scope.launch { runCache() }
            scope.launch {
                // The predicate reads the manifest flow's current value each time it is asked
                // whether the device is paired.
                events.run { manifests.manifest.value is Paired }
            }
            scope.launch { manifests.manifest.collect { render(it) } }
        }
        // Refetch the manifest when the device clock is set.
        ContextCompat.registerReceiver(
            this, clockChanged, IntentFilter(Intent.ACTION_TIME_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onStop() {
        super.onStop()
        // Registered in onStart and unregistered here, so each register is matched by one
        // unregister.
        unregisterReceiver(clockChanged)
        // Cancelling stops all four coroutines, cacheJob included. A null scope turns clearCache
        // and unlink into no-ops and makes render skip playback.start.
        scope?.cancel()
        scope = null
        playback.stop()
        screens.pause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Swiped-in bars are only transient, so they are hidden again whenever focus comes back.
        if (hasFocus) hideSystemBars()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hideSystemBars()
    }

    private fun hideSystemBars() {
        // Content draws behind the bars, and a swipe shows them only for a moment.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // ── The cache follows the manifest ───

    private suspend fun runCache() {
        // The cache follows the manifest flow and asks playback, each time it needs to, which
        // content is playing and which is preferred.
        cache.run(manifests.manifest, { playback.playingShas() }, { playback.preferredShas() })
    }

    /**
     * Null means no manifest yet. Unpaired and null stop playback and clear the orientation
     * request; Paired updates playback and starts it.
     */
    private fun render(m: Manifest?) {
        when (m) {
            null -> {
                playback.stop()
                requestOrientation(null)
                screens.showConnecting()
            }
            is Unpaired -> {
                playback.stop()
                requestOrientation(null)
                // the box's own receipt of the code anchors its expiry
                screens.showPairing(m, manifests.receivedAt + m.codeExpiresIn * 1000L)
            }
            is Paired -> {
                requestOrientation(m.display.orientation)
                playback.update(m)
                // Playback starts only while a scope exists, that is, between onStart and onStop.
                scope?.let { playback.start(it) }
            }
        }
    }

    /** Shows a transient line of text that fades out after NOTICE_MS. */
    fun notice(text: String) {
        // A new notice drops the pending hide and the running fade, so the full NOTICE_MS timer
        // starts again from this text.
        noticeView.removeCallbacks(hideNotice)
        noticeView.animate().cancel()
        noticeView.text = text
        // Alpha is reset only when the view is hidden, so an already visible notice fades up from
        // where it is instead of flickering.
        if (noticeView.visibility != View.VISIBLE) {
            noticeView.alpha = 0f
            noticeView.visibility = View.VISIBLE
        }
        noticeView.animate().alpha(1f).setDuration(NOTICE_FADE_MS).start()
        noticeView.postDelayed(hideNotice, NOTICE_MS)
    }

    private val hideNotice = Runnable {
        // Fades out, then hides the view, so the next notice() sees it hidden and starts from
        // alpha 0.
        noticeView.animate().alpha(0f).setDuration(NOTICE_FADE_MS).withEndAction {
            noticeView.visibility = View.GONE
        }
    }

    // ── Diagnostics actions ────────────────────

    /** Wipe the cache except what is playing, then let it refill. */
    fun clearCache() {
        // Does nothing while the activity is stopped.
        val scope = scope ?: return
        // One clear at a time, so a second one stops the loop that the first started.
        scope.launch { clearing.withLock {
            // Waits until the cache loop has really ended so that clearing does not run alongside
            // it.
            cacheJob?.cancelAndJoin()
            // Runs on the IO dispatcher and keeps whatever playback is playing right now.
            withContext(Dispatchers.IO) { cache.clear(playback.playingShas()) }
            cacheJob = scope.launch { runCache() }
        } }
    }

    /** A null URL reverts to the default server. The key survives. */
    fun changeServer(url: String?) {
        // The manifest from the old server is forgotten before a fetch from the new one is forced.
        if (url == null) Device.resetServerUrl() else Device.serverUrl = url
        manifests.forget()
        manifests.refreshNow()
    }

    /** Restarts playback by recreating the activity. */
    fun restartPlayback() {
        AppLog.i("restarting playback (diagnostics)")
        diagnostics.close()
        // Recreating runs onStop and a fresh onCreate, which rebuilds every component and scope.
        recreate()
    }

    /** Replace the key and forget the old pairing. */
    fun unlink() {
        diagnostics.close()
        val scope = scope ?: return
        scope.launch {
            AppLog.i("unlinking this device (diagnostics), old key sha256 ${Device.keyHash.take(16)}")
            // Stop playback before the identity changes.
            playback.stopAndJoin()
            events.clear()
            Device.replaceKey()
            manifests.forget()
            manifests.refreshNow()
        }
    }

    fun exitApp() {
        diagnostics.close()
        finishAndRemoveTask()
    }

    // ── Orientation: honor the manifest ───────────────────────────────────

    private fun requestOrientation(o: String?) {
        // On a TV, or after a refused rotation, nothing is requested: the stage rotation below
        // does the work instead.
        val screen = !isTv() && !rotationRefused
        val screenOrientation = when {
            !screen -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // The sensor variants allow either of the two portrait (or landscape) rotations.
            o == "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            o == "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Asks again when the wanted value changed, or when requestedOrientation no longer
        // matches, for example after a refusal reset it.
        if (o != wantedOrientation || requestedOrientation != screenOrientation) {
            wantedOrientation = o
            // Only an honored request starts a grace period.
            orientationRequestedAt = if (screen) System.currentTimeMillis() else 0L
            requestedOrientation = screenOrientation
            fitStageToOrientation()
        }
    }

    /**
     * True for leanback devices or a television UI mode.
     */
    private fun isTv(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * A window clearly smaller than the real display means a requested
     * rotation was refused and the window is letterboxed.
     */
    private fun isLetterboxed(w: Int, h: Int): Boolean {
        val real = Point()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealSize(real)
        // Example: real size 1920x1080 with a window 1920x960 gives 960 < 972, so the window
        // counts as letterboxed. An unknown (zero) real size never counts.
        return real.x > 0 && real.y > 0 && (w < real.x * LETTERBOX_FRACTION || h < real.y * LETTERBOX_FRACTION)
    }

    /**
     * Rotates the stage when the window does not match the wanted orientation,
     * after giving a requested rotation a grace period to take effect. A window
     * still letterboxed after that grace marks rotation as refused, and the
     * request is dropped.
     */
    private fun fitStageToOrientation() {
        val w = root.width
        val h = root.height
        // Before the first layout the size is zero. The layout listener calls again once there is
        // one.
        if (w == 0 || h == 0) return
        val o = wantedOrientation
        val now = System.currentTimeMillis()
        val sinceRequest = now - orientationRequestedAt
        // Letterboxing is only judged while a concrete orientation is requested.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && isLetterboxed(w, h)) {
            if (sinceRequest < ROTATION_GRACE_MS) {
                // Retries for the rest of the grace period: a request made 400 ms ago retries
                // after 1,100 ms.
                root.postDelayed({ fitStageToOrientation() }, ROTATION_GRACE_MS - sinceRequest)
                return
            }
            // Records the refusal and drops the request. The next call skips this branch and
            // reaches the stage rotation below.
            rotationRefused = true
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            orientationRequestedAt = 0L
            return
        }
        // Example: wanted portrait in a 1920x1080 window gives a swap. A null wanted value never
        // swaps.
        val wantSwap = (o == "portrait" && w > h) || (o == "landscape" && h > w)
        // The system gets the grace period to rotate the window before the stage is rotated by
        // hand.
        if (wantSwap && sinceRequest < ROTATION_GRACE_MS) {
            root.postDelayed({ fitStageToOrientation() }, ROTATION_GRACE_MS - sinceRequest)
            return
        }
        val lp = stage.layoutParams as FrameLayout.LayoutParams
        // With a swap, the stage is sized 1080x1920 in a 1920x1080 window and then rotated 90° to
        // fill it.
        val (targetW, targetH) = if (wantSwap) h to w else MATCH_PARENT to MATCH_PARENT
        stage.rotation = if (wantSwap) STAGE_ROTATION_DEGREES else 0f
        // Assigning layoutParams asks for a layout, which calls this again through the layout
        // listener, so they are set only when they differ.
        if (lp.width != targetW || lp.height != targetH) {
            lp.width = targetW
            lp.height = targetH
            stage.layoutParams = lp
        }
    }

    private fun screenResolution(): String {
        val p = Point()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealSize(p)
        // The full display size, bar areas included, such as "1920x1080".
        return "${p.x}x${p.y}"
    }

    /** The natural orientation of a fixed display. */
    private fun naturalOrientation(): String {
        val dm = resources.displayMetrics
        @Suppress("DEPRECATION")
        val rot = windowManager.defaultDisplay.rotation
        // Example: a portrait-native tablet held sideways reports ROTATION_90 and is wider, so
        // wider equals rotated and the result is portrait. This is read once, in onCreate.
        val rotated = rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270
        val wider = dm.widthPixels >= dm.heightPixels
        return if (wider != rotated) "landscape" else "portrait"
    }

    // ── Keys and touches ─────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While diagnostics are open, every key is reported to them before normal dispatch.
        if (diagnostics.isOpen) diagnostics.touched()
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // BACK acts on release (or long press), not here.
        KeyEvent.KEYCODE_BACK -> {
            // Tracking makes the long press and the matching onKeyUp arrive here. Consuming the
            // down keeps the default BACK from finishing the activity.
            if (diagnostics.isOpen) diagnostics.back() else event.startTracking()
            true
        }
        KeyEvent.KEYCODE_MENU -> {
            diagnostics.toggle()
            true
        }
        // Bare OK/center does nothing; only a long press opens diagnostics.
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER -> {
            // With diagnostics closed, OK is swallowed and only tracked, so only a long press has
            // an effect.
            if (!diagnostics.isOpen) {
                event.startTracking()
                true
            } else {
                // Diagnostics own these keys while open: hand them to focus navigation.
                super.onKeyDown(keyCode, event)
            }
        }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER -> {
            // After this long press, the key's up event carries FLAG_CANCELED_LONG_PRESS, so
            // onKeyUp shows no hint.
            diagnostics.open()
            true
        }
        else -> super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a plain, tracked short BACK press with diagnostics closed shows the hint. Every
            // BACK up is consumed either way.
            if (event.isTracking && !event.isCanceled &&
                (event.flags and KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0 && !diagnostics.isOpen
            ) {
                notice(getString(R.string.back_hint))
            }
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    @Deprecated("Kept so BACK never finishes the activity on any Android version.")
    override fun onBackPressed() {
        // On versions before API 33, BACK ends up here and behaves like the API 33+ callback.
        if (diagnostics.isOpen) diagnostics.back() else diagnostics.open()
    }

    /**
     * The time of the first tap in the current run, and the count of taps in that run.
     */
    private var firstCornerTapAt = 0L
    private var cornerTaps = 0

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (diagnostics.isOpen) diagnostics.touched()
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val corner = CORNER_DP * resources.displayMetrics.density
            // The top-left square is CORNER_DP on each side, for example 160 px at density 2.
            if (ev.x < corner && ev.y < corner) {
                val now = System.currentTimeMillis()
                // A tap more than 3 s after the run's first tap starts a new run. Five taps within
                // 3 s open diagnostics, and the fifth tap is consumed.
                if (now - firstCornerTapAt > CORNER_TAPS_WITHIN_MS) {
                    firstCornerTapAt = now
                    cornerTaps = 0
                }
                if (++cornerTaps >= CORNER_TAPS) {
                    cornerTaps = 0
                    diagnostics.open(false)
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // ── Device clock changes ────────────────────────────────

    /** TIME_SET only: refetch the manifest when the device clock is set. */
    private val clockChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AppLog.i("clock: device clock was changed, fetching the manifest to measure it again")
            // Registered only for ACTION_TIME_CHANGED, and only while the activity is started.
            manifests.refreshNow()
        }
    }

    /**
     * Timing, size and tap-count values shared by the key, touch, notice and orientation code.
     */
    companion object {
        const val CORNER_TAPS = 5
        const val CORNER_TAPS_WITHIN_MS = 3_000L
        const val CORNER_DP = 80
        const val STAGE_ROTATION_DEGREES = 90f
        const val NOTICE_FADE_MS = 200L
        const val NOTICE_MS = 3_000L

        /**
         * How long after an orientation request the window size is still
         * allowed to be wrong.
         */
        const val ROTATION_GRACE_MS = 1_500L

        /**
         * A window side below this fraction of the real display counts as
         * letterboxed: a requested rotation was refused.
         */
        const val LETTERBOX_FRACTION = 0.9f
    }
}
