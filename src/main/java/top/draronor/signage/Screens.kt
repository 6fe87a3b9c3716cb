package top.draronor.signage

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.Configuration
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.format.Formatter
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.sin

/**
 * Every screen the kiosk shows when there's nothing to play: connecting, pairing, preparing and idle.
 *
 * **What moves, and what doesn't.** Text the reader has to approach to read is nailed in place:
 * drifting the tiles, the QR or the countdown would cost legibility during the seconds a code is
 * on screen. Only the idle screens' block drifts, as one unit, by a small fraction of the area,
 * stepping once per [DRIFT_STEP_MS] and gliding over [DRIFT_GLIDE_MS].
 *
 * A layout's pulse mark, where it has one, breathes slowly while the screen is up.
 */
class Screens(
    private val activity: MainActivity,
    private val host: FrameLayout,
) {
    /** Which screen is up. */
    enum class Shown { CONNECTING, PAIRING, PREPARING, IDLE, UNPLAYABLE }

    /**
     * Null while nothing is up; set by show() and cleared by hide().
     */
    var shown: Shown? = null
        private set

    private var view: View? = null
    private var pairing: Unpaired? = null
    private var codeExpiresAt = 0L
    private var codeLifetimeMs = 0L
    private var downloading: IdleReason.Downloading? = null
    private var wide = true

    private var pulse: ValueAnimator? = null
    private var drift: Drift? = null

    /**
     * A single self-reposting chain: startMotion removes any pending post before posting, so
     * restarts never stack a second chain.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            // The preparing panel's progress moves; everything else reads wall-clock time.
            host.postDelayed(this, if (shown == Shown.PREPARING) PROGRESS_TICK_MS else TICK_MS)
        }
    }

    /** Re-render when the surface changes shape in place — a fold unfolding — regardless of
     *  whether Android fires a configuration change. */
    init {
        // Posted rather than rebuilt inline, so the tree isn't replaced during the layout pass
        // that reported the change. Only a flip between wide and tall rebuilds.
        host.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            val resized = (r - l) != (or - ol) || (b - t) != (ob - ot)
            if (resized && shown != null && isWide() != wide) host.post { rebuild() }
        }
    }

    fun showConnecting() = show(Shown.CONNECTING)

    fun showPairing(m: Unpaired, expiresAt: Long) {
        // Seconds to ms. For the same code the larger lifetime is kept: a 600 s code re-polled 120
        // s later reports 480 s, so the ring stays at 480/600 = 0.8 instead of refilling.
        val lifetime = m.codeExpiresIn * 1000L
        // A refresh only resets the ring's lifetime if it's a different code, so the ring doesn't jump.
        codeLifetimeMs = if (pairing?.code == m.code) maxOf(codeLifetimeMs, lifetime) else lifetime
        pairing = m
        codeExpiresAt = expiresAt
        show(Shown.PAIRING)
    }

    /**
     * The Downloading counters are kept for the preparing panel's fallback before a manifest is
     * available.
     */
    fun showIdle(why: IdleReason) = when (why) {
        is IdleReason.Downloading -> { downloading = why; show(Shown.PREPARING) }
        IdleReason.NoContent -> show(Shown.IDLE)
        IdleReason.Unplayable -> show(Shown.UNPLAYABLE)
    }

    /** Fade from the last rendered frame instead of cutting. */
    fun hide() {
        stopMotion()
        shown = null
        // A fade-in still running would end by emptying the host in the middle of the fade-out.
        view?.animate()?.cancel()
        view = null
        // State is already cleared above, so an invisible host needs no fade.
        if (host.visibility != View.VISIBLE) return
        host.animate().cancel()
        // The end action empties the host only if no screen was shown since; alpha goes back to 1
        // either way for the next fade-in.
        host.animate()
            .alpha(0f).setDuration(FADE_OUT_MS)
            .withEndAction { if (view == null) { host.visibility = View.GONE; host.removeAllViews(); host.background = null }; host.alpha = 1f }
            .start()
    }

    /** Stops the tick, the pulse and the drift. */
    fun pause() = stopMotion()

    private fun show(s: Shown) {
        host.animate().cancel()
        host.alpha = 1f
        host.visibility = View.VISIBLE
        // Same screen still attached: rebind without a cross-fade. Pulse and drift keep running,
        // since startMotion only creates them when absent.
        if (s == shown && view != null) { bind(); startMotion(); return }  // warp, not swap
        stopMotion()
        shown = s
        val next = inflate(s)
        view = next
        host.addView(next)
        bind()
        startMotion()
        next.alpha = 0f
        // The end action reads the view field when it runs, so a newer show() started meanwhile
        // keeps its own view.
        next.animate().alpha(1f).setDuration(FADE_IN_MS).withEndAction {
            // Once the new screen is fully in, drop every older child and the host background.
            for (i in host.childCount - 1 downTo 0) if (host.getChildAt(i) !== view) host.removeViewAt(i)
            host.background = null
        }.start()
    }

    /**
     * Swaps immediately, with no fade, and restarts pulse and drift on the new views.
     */
    private fun rebuild() {
        val s = shown ?: return
        stopMotion()
        host.removeAllViews()
        val next = inflate(s)
        view = next
        host.addView(next)
        bind()
        startMotion()
    }

    /**
     * Before the first layout both sizes are 0, so the configuration orientation decides. A square
     * surface counts as wide.
     */
    private fun isWide(): Boolean =
        if (host.width > 0 && host.height > 0) host.width >= host.height
        else activity.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT

    private fun inflate(s: Shown): View {
        // Recorded per inflate so the layout listener compares against the shape actually
        // rendered.
        wide = isWide()
        val layout = when (s) {
            Shown.CONNECTING -> R.layout.screen_connecting
            Shown.PAIRING -> if (wide) R.layout.screen_pairing_wide else R.layout.screen_pairing_tall
            Shown.PREPARING -> R.layout.screen_preparing
            Shown.IDLE, Shown.UNPLAYABLE -> R.layout.screen_idle
        }
        val v = LayoutInflater.from(activity).inflate(layout, host, false)
        // Cap the content column, but only when the surface is wider than the cap; narrower
        // surfaces fill their width.
        val cap = activity.resources.getDimensionPixelSize(R.dimen.content_max_width)
        if (s == Shown.PREPARING) capWidth(v.findViewById(R.id.driftBlock), cap)
        // The cap goes on the tiles' parent, which must be a View.
        if (s == Shown.PAIRING && !wide) capWidth(v.findViewById<View>(R.id.codeTiles).parent as View, cap)
        (v.findViewById<View>(R.id.brand))?.alpha = IDLE_BRAND_ALPHA
        return v
    }

    /**
     * Example: a 1080 px surface with 2 × 48 px padding leaves 984 px; the block is pinned only if
     * the cap is below that.
     */
    private fun capWidth(v: View, cap: Int) {
        val pad = activity.resources.getDimensionPixelSize(R.dimen.screen_pad_h) * 2
        val width = if (host.width > 0) host.width else activity.resources.displayMetrics.widthPixels
        if (width - pad > cap) v.layoutParams = v.layoutParams.apply { this.width = cap }
    }

    private fun bind() {
        val root = view ?: return
        when (shown) {
            Shown.CONNECTING -> {}
            Shown.PAIRING -> {
                val p = pairing ?: return
                val host = host()
                val full = activity.getString(R.string.pair_step1, host)
                root.findViewById<TextView>(R.id.step1).text = SpannableString(full).apply {
                    // If the string doesn't contain the host verbatim, it is shown without
                    // emphasis.
                    val at = full.indexOf(host)
                    if (at >= 0) {
                        setSpan(StyleSpan(Typeface.BOLD), at, at + host.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(ForegroundColorSpan(activity.getColor(R.color.accent)), at, at + host.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                root.findViewById<CodeTilesView>(R.id.codeTiles).code = p.code
                val url = "${Device.serverUrl}/#/displays"
                // With the QR disabled, null still reaches setQr and the whole block is hidden.
                val qr = if (activity.resources.getBoolean(R.bool.pair_show_qr)) QrCode.encode(url) else null
                val qrBlock = root.findViewById<View>(R.id.qrBlock)
                qrBlock.visibility = if (qr == null) View.GONE else View.VISIBLE
                root.findViewById<QrView>(R.id.qr).apply {
                    this.qr = qr
                    contentDescription = activity.getString(R.string.pair_qr_description, url)
                }
                root.findViewById<TextView>(R.id.qrHost).text = url.substringAfter("://")
            }
            Shown.PREPARING -> {
                root.findViewById<TextView>(R.id.displayName).text = displayName()
            }
            Shown.IDLE, Shown.UNPLAYABLE -> {
                root.findViewById<TextView>(R.id.displayName).text = displayName()
                val unplayable = shown == Shown.UNPLAYABLE
                root.findViewById<TextView>(R.id.idleStatus).apply {
                    setText(if (unplayable) R.string.idle_unplayable_status else R.string.idle_nothing_status)
                    setTextColor(activity.getColor(if (unplayable) R.color.warn else R.color.text_secondary))
                }
                root.findViewById<TextView>(R.id.idleHint).setText(
                    if (unplayable) R.string.idle_unplayable_hint else R.string.idle_nothing_hint,
                )
            }
            null -> {}
        }
        // Ticks at once, so a fresh view shows live values before the first posted tick.
        tick()
    }

    private fun tick() {
        val root = view ?: return
        when (shown) {
            Shown.CONNECTING -> statusLine(root)
            Shown.PAIRING -> {
                pairing ?: return
                // Clamped at 0, so an expired code shows an empty ring, never a negative time.
                // Example: 125 400 ms left → 125 s → "2:05".
                val remaining = maxOf(0L, codeExpiresAt - System.currentTimeMillis())
                val seconds = remaining / 1000
                // A zero lifetime gives an empty ring instead of a division by zero.
                root.findViewById<CountdownRingView>(R.id.codeRing)
                    .fraction = if (codeLifetimeMs > 0) remaining.toFloat() / codeLifetimeMs else 0f
                // Locale.ROOT keeps ASCII digits whatever the device locale. Under one second
                // left, the "soon" text replaces the countdown.
                root.findViewById<TextView>(R.id.codeCountdown).text =
                    if (seconds > 0) activity.getString(R.string.pair_new_code_in, "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60))
                    else activity.getString(R.string.pair_new_code_soon)
                statusLine(root)
            }
            Shown.PREPARING -> progress(root)
            Shown.IDLE, Shown.UNPLAYABLE -> {
                val paired = activity.manifests.manifest.value as? Paired
                // The display's own zone when paired and resolvable, else the device zone.
                val zone = paired?.let { zoneOrNull(it.display.timezone) } ?: TimeZone.getDefault()
                val now = Date(Clock.now())
                root.findViewById<TextView>(R.id.clock).text =
                    SimpleDateFormat(CLOCK_PATTERN, Locale.getDefault()).apply { timeZone = zone }.format(now)
                root.findViewById<TextView>(R.id.date).text =
                    SimpleDateFormat(activity.getString(R.string.idle_date_pattern), Locale.getDefault()).apply { timeZone = zone }.format(now)
            }
            null -> {}
        }
    }

    /** Status dot + text, in the warn colour when the last poll failed. */
    private fun statusLine(v: View) {
        // A failed last poll outranks an earlier success; before any poll only the host is shown.
        val mm = activity.manifests
        val (color, text) = when {
            mm.lastFailed -> R.color.warn to activity.getString(R.string.status_offline)
            mm.lastOkAt > 0 -> R.color.ok to activity.getString(R.string.status_connected, host())
            else -> R.color.text_tertiary to host()
        }
        // mutate() keeps this tint off other views sharing the drawable's state.
        v.findViewById<View>(R.id.statusDot).background.mutate().setTint(activity.getColor(color))
        v.findViewById<TextView>(R.id.statusText).apply {
            this.text = text
            // Only failure recolours the text; "connected" keeps tertiary text, coloured only on
            // the dot.
            setTextColor(activity.getColor(if (mm.lastFailed) R.color.warn else R.color.text_tertiary))
        }
    }

    private fun progress(v: View) {
        // Bytes and file count span only the files playback prefers, not everything the cache wants.
        val paired = activity.manifests.manifest.value as? Paired
        val play = activity.playback.preferredShas()
        val busy = paired?.wantedFiles()?.filterKeys { it in play }?.values ?: emptyList()
        val total: Int
        val ready: Int
        val needBytes: Long
        val haveBytes: Long
        if (busy.isNotEmpty()) {
            total = busy.size
            ready = busy.count { activity.cache.file(it.sha256) != null }
            // Negative sizes count as zero in both sums.
            needBytes = busy.sumOf { maxOf(it.size, 0L) }
            haveBytes = busy.sumOf { item ->
                when {
                    activity.cache.file(item.sha256) != null -> maxOf(item.size, 0L)
                    // The file in flight counts its downloaded bytes, capped at its declared size.
                    activity.cache.downloading == item.sha256 -> minOf(activity.cache.downloadedBytes, maxOf(item.size, 0L))
                    else -> 0L
                }
            }
        } else {
            // Not yet paired or before the first poll: fall back to the panel's own counters.
            val d = downloading
            total = d?.total ?: 0
            ready = d?.ready ?: 0
            needBytes = 0L
            haveBytes = 0L
        }
        // Byte-weighted once sizes are known; file count until then.
        v.findViewById<ProgressBar>(R.id.progress).progress = when {
            // Thousandths: 30 MB of 120 MB → 250; by files, 3 of 5 → 600.
            needBytes > 0 -> ((1000 * haveBytes) / needBytes).toInt()
            total > 0 -> ready * 1000 / total
            else -> 0
        }
        // Shows the file being worked on: 3 ready of 5 passes 4 and 5, 5 of 5 stays 5 and 5, and
        // an empty set passes 1 and 1.
        v.findViewById<TextView>(R.id.prepFiles).text = activity.getString(
            R.string.prep_files, minOf(ready + 1, maxOf(total, 1)), maxOf(total, 1),
        )
        // Blank until byte sizes are known.
        v.findViewById<TextView>(R.id.prepBytes).text =
            if (needBytes > 0) {
                activity.getString(
                    R.string.prep_bytes,
                    Formatter.formatShortFileSize(activity, haveBytes),
                    Formatter.formatShortFileSize(activity, needBytes),
                )
            } else ""
    }

    private fun startMotion() {
        host.removeCallbacks(ticker)
        host.post(ticker)
        val root = view ?: return
        if (pulse == null) {
            root.findViewById<ImageView>(R.id.pulseMark)?.let {
                // One breath is 3.6 s: 1.8 s down to 0.4 alpha and 1.8 s back.
                pulse = ObjectAnimator.ofFloat(it, View.ALPHA, 1f, 0.4f).apply {
                    duration = PULSE_MS
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            }
        }
        // Only the idle screens drift; on the preparing panel driftBlock only carries the width
        // cap.
        val driftBlock = when (shown) {
            Shown.IDLE, Shown.UNPLAYABLE -> root.findViewById<View>(R.id.driftBlock)
            else -> null
        }
        if (driftBlock != null && drift == null) {
            // root must be a ViewGroup; it is the area the amplitude is measured against.
            drift = Drift(driftBlock, root as ViewGroup).also { it.start() }
        }
    }

    private fun stopMotion() {
        host.removeCallbacks(ticker)
        // Cancelling leaves the mark at whatever alpha it had reached.
        pulse?.cancel(); pulse = null
        drift?.stop(); drift = null
    }

    private fun host() = Device.serverUrl.substringAfter("://")
    private fun displayName(): String = (activity.manifests.manifest.value as? Paired)?.display?.name ?: ""

    /** Anti-burn-in micro-motion for the drifting block: a lissajous wander with unequal periods
     *  per axis so the block doesn't quickly retrace the same arc, amplitude capped at half the
     *  spare margin so it can never touch an edge, and a long-glide step so no single frame is
     *  caught jumping. */
    private class Drift(private val block: View, private val area: ViewGroup) {
        private val startedAt = System.currentTimeMillis()
        private val step = object : Runnable {
            override fun run() {
                move()
                block.postDelayed(this, DRIFT_STEP_MS)
            }
        }

        /**
         * The first move comes one step after start, so the block holds still for the first 20 s.
         */
        fun start() = block.postDelayed(step, DRIFT_STEP_MS)
        fun stop() {
            block.removeCallbacks(step)
            block.animate().cancel()
        }

        private fun move() {
            if (area.width == 0 || block.width == 0) return  // not laid out yet
            val t = (System.currentTimeMillis() - startedAt).toDouble()
            // Example: a 1920 px area with a 1200 px block gives min(115.2, 360) = 115.2 px. A
            // block as wide as the area gets 0 and stays put.
            val ampX = minOf(area.width * DRIFT_FRACTION, maxOf(0f, (area.width - block.width) / 2f))
            val ampY = minOf(area.height * DRIFT_FRACTION, maxOf(0f, (area.height - block.height) / 2f))
            // t is ms since start, so each axis swings once per period: 678 s in x, 462 s in y.
            // They share a 6 s factor, so the path repeats after 6 × 113 × 77 = 52 206 s, about
            // 14.5 h.
            val theta = 2 * Math.PI * t
            val dx = ampX * sin(theta / DRIFT_PERIOD_X_MS).toFloat()
            val dy = ampY * sin(theta / DRIFT_PERIOD_Y_MS).toFloat()
            // Each 4 s glide leaves the block still for the other 16 s of the 20 s step.
            block.animate().translationX(dx).translationY(dy).setDuration(DRIFT_GLIDE_MS).start()
        }
    }

    companion object {
        /** Cross-fade into a screen / away from it. */
        const val FADE_IN_MS = 450L
        const val FADE_OUT_MS = 400L
        /**
         * The clock and the pairing countdown change at most once a second.
         */
        const val TICK_MS = 1_000L
        const val PROGRESS_TICK_MS = 500L
        const val PULSE_MS = 1_800L
        const val DRIFT_STEP_MS = 20_000L
        const val DRIFT_GLIDE_MS = 4_000L
        /** Wander amplitude as a fraction of the area's size in each axis. */
        const val DRIFT_FRACTION = 0.06f
        // Unequal periods per axis keep the path from retracing itself quickly.
        const val DRIFT_PERIOD_X_MS = 678_000.0
        const val DRIFT_PERIOD_Y_MS = 462_000.0
        const val CLOCK_PATTERN = "HH:mm"
        /** The brand mark is present but not competing with the clock. */
        const val IDLE_BRAND_ALPHA = 0.5f
    }
}
