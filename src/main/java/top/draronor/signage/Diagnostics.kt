package top.draronor.signage

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * The on-device diagnostics menu, shown over the player. It closes by
 * itself after two minutes without input.
 */
class Diagnostics(
    private val a: MainActivity,
    private val container: FrameLayout,
) {
    /**
     * This is null while closed; render, renderLog and toggleLog do nothing until build() sets it.
     */
    private var root: View? = null

    /** When the user last touched/pressed anything, for the idle close. */
    private var lastInputAt = 0L

    /** The dialog opened last, so [close] can take it with it. */
    private var dialog: PlayerDialog? = null

    /**
     * Whether the menu was opened by a key rather than by touch: buttons
     * are only focusable in touch mode when it was.
     */
    private var openedByKey = true

    /** Whether the body was last built for a wide container. */
    private var wide = true

    /** The structure the cards column was built for, so a refresh can
     * tell a rebuild from an update in place. */
    private var shape: String = ""

    /** Which body is currently on screen: the status report, or the log. */
    private var showingLog = false

    /** The button that swaps the body between status report and log. */
    private var logButton: Button? = null

    /** The text view the log is written to. */
    private var logView: TextView? = null

    /**
     * What was drawn. Kept so a refresh can update in place and focus
     * stays where it is instead of being rebuilt away on every tick.
     */
    private val drawn = ArrayList<CardViews>()

    /**
     * It reschedules itself every REFRESH_MS until close() removes it. The idle check comes first,
     * so a timed-out menu is not painted again.
     */
    private val refresher = object : Runnable {
        override fun run() {
            // Close on no input, not on open: a viewer who keeps pressing
            // keys is not idle.
            if (SystemClock.elapsedRealtime() - lastInputAt > AUTO_CLOSE_MS) {
                // The message says two minutes; keep it in line with AUTO_CLOSE_MS.
                AppLog.i("diagnostics closed after 2 min without input")
                close()
                return
            }
            if (showingLog) renderLog() else render(report())
            container.postDelayed(this, REFRESH_MS)
        }
    }

    init {
        // Rebuild when a resize changes which layout fits.
        container.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (isOpen &&
                (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) &&
                isWide() != wide
            ) {
                // Posted so the rebuild runs after the current layout pass, not inside the layout
                // callback. A resize that keeps the same wide/narrow choice does not rebuild.
                container.post { build() }
            }
        }
    }

    val isOpen: Boolean get() = container.visibility == View.VISIBLE

    fun toggle() {
        if (isOpen) close() else open()
    }

    fun open(byKey: Boolean = true) {
        // Opening again while open keeps openedByKey and the current body.
        if (isOpen) return
        openedByKey = byKey
        showingLog = false // every open lands on the status, not a stale log
        // This must run before the first refresher pass: lastInputAt starts at 0, so without it
        // the idle check would see more than two minutes since input and close the menu on open.
        touched()
        container.visibility = View.VISIBLE
        build()
        // The fade starts from fully transparent, and close() cancels it.
        container.alpha = 0f
        container.animate().alpha(1f).setDuration(FADE_MS).start()
        // Paints now and schedules the next refresh.
        refresher.run()
    }

    /** Note input for the idle-close. */
    fun touched() {
        lastInputAt = SystemClock.elapsedRealtime()
    }

    /** Back leaves the log for the status report first, then closes the menu. */
    fun back() {
        if (showingLog) {
            toggleLog()
            return
        }
        close()
    }

    fun close() {
        dialog?.dismiss()
        dialog = null
        // Dropped so the next log show rebuilds its card in the new tree.
        logView = null
        logButton = null
        // Stop the refresher before the views go, so a pending tick cannot paint into a removed
        // tree.
        container.removeCallbacks(refresher)
        container.animate().cancel() // an open animation must not win the race
        container.visibility = View.GONE
        container.removeAllViews()
        root = null
    }

    /**
     * Whether the actions go in a column beside the cards: the measured
     * size decides when there is one, else the configured orientation.
     */
    private fun isWide(): Boolean {
        // A square container counts as wide. Before the first layout, both sizes are 0, so the
        // orientation decides.
        return if (container.width > 0 && container.height > 0) container.width >= container.height
        else a.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
    }

    /** Inflates the panel for the current width and fills in the actions. */
    private fun build() {
        // Recorded before inflating; the layout listener compares against it to decide when a
        // resize needs a rebuild.
        wide = isWide()
        container.removeAllViews()
        val view = LayoutInflater.from(a).inflate(R.layout.diagnostics, container, false)
        container.addView(view)
        root = view
        shape = "" // a new tree has no cards in it, whatever the old one had
        // drawn must stay index-aligned with the cards of the current shape. A new tree starts
        // with none.
        drawn.clear()

        // The scroll views take focus only once a button has it (see buildActions).
        view.findViewById<ScrollView>(R.id.diagActionsScroll).isFocusable = false
        view.findViewById<ScrollView>(R.id.diagScroll).isFocusable = false

        view.findViewById<TextView>(R.id.diagVersion).text =
            a.getString(R.string.diag_version, a.getString(R.string.app_name), Device.appVersion)

        // Narrow: the actions scroll moves to index 0 of the body, and the cards scroll gets
        // height 0 with weight 1, so it fills what is left below.
        if (!wide) {
            // Narrow: actions above the cards, and no hint.
            val body = view.findViewById<LinearLayout>(R.id.diagBody)
            val actions = view.findViewById<View>(R.id.diagActionsScroll)
            body.orientation = LinearLayout.VERTICAL
            body.removeView(actions)
            body.addView(actions, 0, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val scroll = view.findViewById<View>(R.id.diagScroll)
            scroll.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                topMargin = a.resources.getDimensionPixelSize(R.dimen.gap_m)
            }
            view.findViewById<View>(R.id.diagHint).visibility = View.GONE
        }

        buildActions(
            view.findViewById(R.id.diagActions),
            view.findViewById(R.id.diagScroll),
        )
    }

    /** One column of buttons when wide, rows of two otherwise. */
    private fun buildActions(actions: LinearLayout, cards: ScrollView) {
        val buttons = ArrayList<Button>()
        fun action(label: Int, danger: Boolean = false, run: () -> Unit): Button {
            val button = Button(a, null, 0, R.style.Widget_Player_Button).apply {
                setText(label)
                // In touch mode, buttons take focus only when the menu was opened by a key. A
                // touch-opened menu shows no focus highlight.
                isFocusableInTouchMode = openedByKey
                if (danger) setTextColor(a.getColorStateList(R.color.button_text_danger))
                setOnClickListener { run() }
                setOnFocusChangeListener { _, focused ->
                    // Once a button has focus the D-pad may move on to the cards.
                    if (focused) cards.isFocusable = true
                }
            }
            buttons.add(button)
            return button
        }

        action(R.string.diag_action_close) { close() }
        action(R.string.diag_action_refresh) {
            a.manifests.refreshNow()
            a.notice(a.getString(R.string.diag_notice_refresh))
        }
        // The label follows showingLog at build time, because a resize can rebuild the panel while
        // the log is showing.
        logButton = action(if (showingLog) R.string.diag_action_status else R.string.diag_action_log) { toggleLog() }
        action(R.string.diag_action_restart) {
            a.restartPlayback()
        }
        action(R.string.diag_action_clear, danger = true) {
            dialog().title(a.getString(R.string.dlg_clear_title)).message(a.getString(R.string.dlg_clear_message))
                .button(a.getString(R.string.dlg_cancel))
                .button(a.getString(R.string.dlg_clear_confirm), danger = true) {
                    a.clearCache()
                    a.notice(a.getString(R.string.diag_notice_cleared))
                }.show()
        }
        action(R.string.diag_action_server) { askServerUrl() }
        action(R.string.diag_action_unlink, danger = true) {
            dialog().title(a.getString(R.string.dlg_unlink_title)).message(a.getString(R.string.dlg_unlink_message))
                .button(a.getString(R.string.dlg_cancel))
                .button(a.getString(R.string.dlg_unlink_confirm), danger = true) {
                    a.unlink()
                    a.notice(a.getString(R.string.diag_notice_unlinked))
                }.show()
        }
        // This is checked only when the actions are built. Granting the permission hides the
        // button only after the next build.
        if (bootStartNeedsPermission()) {
            // Only shown while starting on boot still needs the permission.
            action(R.string.diag_action_boot) { openOverlaySetting() }
        }
        action(R.string.diag_action_exit, danger = true) { a.exitApp() }

        val gap = a.resources.getDimensionPixelSize(R.dimen.gap_s)
        actions.removeAllViews()
        if (wide) {
            for (button in buttons) actions.addView(button, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = gap })
        } else {
            // Buttons are paired in the order they were added: eight buttons make four full rows,
            // and nine make five, with a spacer in the last.
            for (pair in buttons.chunked(2)) {
                val row = LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    clipChildren = false
                }
                for ((i, button) in pair.withIndex()) {
                    row.addView(
                        button,
                        LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (i > 0) marginStart = gap },
                    )
                }
                // An odd last button gets an empty spacer, so it keeps half the row.
                if (pair.size == 1) {
                    row.addView(View(a), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { marginStart = gap })
                }
                actions.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = gap })
            }
        }
        // Focus the first button once it is laid out.
        actions.post { buttons.firstOrNull()?.requestFocus() }
    }

    /** A new dialog whose input counts against the idle close; kept so [close] can dismiss it. */
    private fun dialog() = PlayerDialog(a) { touched() }.also { dialog = it }

    private fun toggleLog() {
        // The flag flips even when nothing is drawn, so the next build and the next refresh follow
        // the new state.
        showingLog = !showingLog
        logButton?.setText(if (showingLog) R.string.diag_action_status else R.string.diag_action_log)
        val view = root ?: return
        val scroll = view.findViewById<ScrollView>(R.id.diagScroll) ?: return
        if (showingLog) renderLog() else render(report())
        // This jumps to the top, where the newest log line or the summary is.
        scroll.scrollTo(0, 0)
        // The log takes focus so the D-pad scrolls it; back on the status,
        // focus returns to the button that swapped it.
        if (showingLog) {
            // The scroll view is made focusable first, or requestFocus() would not move focus to
            // it.
            scroll.isFocusable = true
            scroll.requestFocus()
        } else {
            logButton?.requestFocus()
        }
    }

    /** Shows the recent log lines, newest first, in one card. */
    private fun renderLog() {
        val view = root ?: return
        // The card is built once per show; later ticks only update its text.
        if (shape != LOG_SHAPE || logView == null) {
            shape = LOG_SHAPE
            drawn.clear()
            val column = view.findViewById<LinearLayout>(R.id.diagCards)
            column.removeAllViews()
            val heading = a.getString(R.string.diag_card_log, AppLog.KEEP_LINES)
            // The log card has no rows and no hero, so its CardViews is dropped and drawn stays
            // empty. Its level is never read.
            val card = cardView(Card(heading, emptyList())).first as LinearLayout
            val box = TextView(a, null, 0, R.style.Text_Caption)
            box.typeface = Typeface.MONOSPACE
            box.setTextColor(a.getColor(R.color.text_secondary))
            box.setLineSpacing(0f, LOG_LINE_SPACING)
            val preLp = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            preLp.topMargin = a.resources.getDimensionPixelSize(R.dimen.gap_s)
            card.addView(box, preLp)
            column.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            logView = box
        }
        // Newest first: the answer to "what just happened" is at the top.
        val lines = AppLog.recent()
        val text = if (lines.isEmpty()) a.getString(R.string.diag_none)
        else lines.asReversed().joinToString("\n")
        val box = logView
        // Writing only on change keeps an idle log from being reset and laid out again every
        // second.
        if (box != null && box.text.toString() != text) box.text = text
    }

    private fun reportText(id: Int) = a.getString(id)

    private fun report(): List<Card> {
        val manifest = a.manifests.manifest.value
        val paired = manifest as? Paired
        // The display's own time zone when it has a valid one, else the device's.
        val zone = paired?.let { zoneOrNull(it.display.timezone) } ?: TimeZone.getDefault()
        // Fixed at the start of the paint so all rows quote the same moment.
        val paintedAt = System.currentTimeMillis()
        // This is how far Clock.now() is from the device clock at the paint. reportTime adds it to
        // stored device-clock instants, so if Clock runs 30 s ahead, offset is +30000 and each
        // time is shown 30 s later.
        val offset = Clock.now() - paintedAt
        val lastFailed = a.manifests.lastFailed

        // The verdict first, as a sentence; the rows below are the detail.
        val summary = when {
            // With no manifest or an unpaired one, a failed last fetch shows as unreachable, at
            // PROBLEM.
            manifest == null ->
                if (lastFailed) Row("", reportText(R.string.diag_sum_unreachable), Level.PROBLEM)
                else Row("", reportText(R.string.diag_sum_connecting))
            manifest is Unpaired ->
                if (lastFailed) Row("", reportText(R.string.diag_sum_unreachable), Level.PROBLEM)
                else Row("", reportText(R.string.diag_sum_unpaired), Level.WARN)
            else -> {
                // A null shown state is reported as playing. Any state not listed reads as idle,
                // at OK.
                val state = when (a.screens.shown) {
                    null -> Row("", reportText(R.string.diag_sum_playing), Level.OK)
                    Screens.Shown.PREPARING -> Row("", reportText(R.string.diag_sum_downloading), Level.WARN)
                    Screens.Shown.UNPLAYABLE -> Row("", reportText(R.string.diag_sum_unplayable), Level.PROBLEM)
                    else -> Row("", reportText(R.string.diag_sum_idle), Level.OK)
                }
                // Going offline raises an OK state to WARN but keeps PROBLEM, since maxOf takes
                // the more severe level.
                if (lastFailed) Row("", a.getString(R.string.diag_sum_offline, state.value), maxOf(state.level, Level.WARN))
                else state
            }
        }

        val cards = ArrayList<Card>()

        cards += Card(
            reportText(R.string.diag_card_status),
            listOfNotNull(
                Row(
                    reportText(R.string.diag_pairing),
                    when (manifest) {
                        null -> reportText(R.string.diag_no_manifest)
                        is Unpaired -> a.getString(R.string.diag_not_paired, manifest.code)
                        is Paired -> a.getString(R.string.diag_paired_to, manifest.display.name, manifest.display.id)
                    },
                    if (manifest is Paired) Level.OK else Level.WARN,
                ),
                paired?.let {
                    Row(
                        reportText(R.string.diag_display),
                        a.getString(R.string.diag_display_value, it.display.orientation, it.display.timezone),
                    )
                },
                Row(
                    reportText(R.string.diag_app),
                    a.getString(
                        R.string.diag_app_value,
                        reportText(R.string.app_name),
                        Device.appVersion,
                        a.packageName,
                    ),
                ),
                Row(
                    reportText(R.string.diag_device),
                    a.getString(R.string.diag_device_value, Device.model, Build.VERSION.RELEASE, Build.VERSION.SDK_INT),
                ),
                // Only the start of the key hash: enough to tell two boxes apart.
                Row(
                    reportText(R.string.diag_key),
                    a.getString(R.string.diag_key_value, Device.keyHash.take(16)),
                ),
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Row(reportText(R.string.diag_boot), reportText(R.string.diag_boot_allowed), Level.OK)
                } else if (Settings.canDrawOverlays(a)) {
                    Row(reportText(R.string.diag_boot), reportText(R.string.diag_boot_granted), Level.OK)
                } else {
                    Row(reportText(R.string.diag_boot), reportText(R.string.diag_boot_blocked), Level.WARN)
                },
            ),
            hero = summary,
        )

        // The time we think it is and how far the device clock is off;
        // only shown once there is an offset to show.
        val clockRow = Clock.offsetMs?.let {
            // Integer division truncates toward zero, and the sign is flipped: an offsetMs of
            // -1500 shows as +1, and 1500 shows as -1.
            val seconds = -it / 1000
            val clock = reportClock(zone, Clock.now())
            // Only non-negative values get an explicit "+"; a negative number already carries its
            // own minus.
            val skew = a.getString(R.string.diag_clock_value, clock, zone.id, (if (seconds >= 0) "+" else "") + seconds)
            if (Clock.correcting)
                Row(
                    reportText(R.string.diag_clock),
                    a.getString(R.string.diag_clock_corrected, skew, humanSeconds(abs(seconds))),
                    Level.WARN,
                )
            else
                Row(reportText(R.string.diag_clock), skew, Level.OK)
        }

        cards += Card(
            reportText(R.string.diag_card_connection),
            listOfNotNull(
                Row(
                    reportText(R.string.diag_server),
                    if (Device.serverUrlIsOverridden)
                        a.getString(R.string.diag_server_changed, Device.serverUrl)
                    else Device.serverUrl,
                ),
                Row(
                    reportText(R.string.diag_last_good),
                    reportTime(offset, paintedAt, zone, a.manifests.lastOkAt),
                    if (a.manifests.lastOkAt > 0) Level.OK else Level.WARN,
                ),
                Row(
                    reportText(R.string.diag_last_try),
                    a.getString(R.string.diag_last_try_value,
                        reportTime(offset, paintedAt, zone, a.manifests.lastAttemptAt),
                        a.manifests.lastResult),
                    if (lastFailed) Level.PROBLEM else Level.NONE,
                ),
                manifest?.let { Row(reportText(R.string.diag_polling), a.getString(R.string.diag_poll_value, it.pollSeconds)) },
                clockRow,
            ),
        )

        // Events still waiting to be sent, and how the last send went.
        // pending() gives the numbers of waiting events and errors.
        val (queuedEvents, queuedErrors) = a.events.pending()
        val last = a.playback.resolution
        cards += Card(
            reportText(R.string.diag_card_playback),
            listOfNotNull(
                paired?.let {
                    Row(
                        reportText(R.string.diag_schedule),
                        when {
                            last == null -> reportText(R.string.diag_sched_unresolved)
                            last.scheduleId != null -> a.getString(R.string.diag_sched_from, last.playlistId, last.scheduleId)
                            last.playlistId != null -> a.getString(R.string.diag_sched_default, last.playlistId)
                            else -> reportText(R.string.diag_sched_idle)
                        },
                    )
                },
                Row(reportText(R.string.diag_now), a.playback.status),
                Row(
                    reportText(R.string.diag_events),
                    a.getString(R.string.diag_events_value, queuedEvents, queuedErrors, a.events.lastSendResult),
                    if (a.events.lastSendResult.startsWith("failed")) Level.WARN else Level.NONE,
                ),
            ),
        )

        // What is on the device: cached media against what is wanted, in MB.
        val counts = a.cache.counts()
        val cacheValue = a.getString(R.string.diag_cache_value,
            counts.present, counts.wanted,
            (counts.presentBytes / 1_000_000).toInt(), (counts.wantedBytes / 1_000_000).toInt())
        cards += Card(
            reportText(R.string.diag_card_storage),
            listOfNotNull(
                if (a.cache.storageFull)
                    Row(reportText(R.string.diag_cache), a.getString(R.string.diag_cache_full, cacheValue), Level.PROBLEM)
                else
                    Row(reportText(R.string.diag_cache), cacheValue, if (counts.present < counts.wanted) Level.WARN else Level.OK),
                a.cache.downloading?.let {
                    Row(reportText(R.string.diag_downloading), a.getString(R.string.diag_downloading_value,
                        it.take(12), (a.cache.downloadedBytes / 1_000_000).toInt()))
                },
                Row(reportText(R.string.diag_free), a.getString(R.string.diag_mb, (a.cache.freeBytes() / 1_000_000).toInt())),
            ),
        )

        // Recent failures only.
        val errors = a.events.recentErrors()
        cards += Card(
            reportText(R.string.diag_card_problems),
            if (errors.isEmpty())
                listOf(Row("", reportText(R.string.diag_none), Level.OK))
            else errors.map {
                // A line that starts with a timestamp and a space shows the
                // timestamp as its label; anything else is shown whole.
                if (it.length > RECENT_TIME_CHARS && it[RECENT_TIME_CHARS] == ' ')
                    Row(it.take(RECENT_TIME_CHARS), it.drop(RECENT_TIME_CHARS + 1), Level.WARN)
                else Row("", it, Level.WARN)
            },
        )

        return cards
    }

    private fun reportClock(zone: TimeZone, instant: Long): String {
        // A new formatter each call, with Locale.ROOT, so the digits and layout do not follow the
        // device language.
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT)
        format.timeZone = zone
        return format.format(Date(instant))
    }

    /** The time of [instant] shifted by the clock [offset], and how many seconds ago it was. */
    private fun reportTime(offset: Long, paintedAt: Long, zone: TimeZone, instant: Long): String {
        if (instant <= 0) return reportText(R.string.diag_never)
        // The "ago" part subtracts two device-clock times, so the offset does not touch it.
        // Seconds are truncated, so 1999 ms shows as 1.
        return a.getString(R.string.diag_time_ago, reportClock(zone, offset + instant), (paintedAt - instant) / 1000)
    }

    private fun render(cards: List<Card>) {
        val view = root ?: return
        // The shape holds only titles, a "+" for a hero and the row labels, never the values.
        // Changed values alone update in place; a new, dropped or relabelled row forces a rebuild.
        val shape = cards.joinToString("|") { it.title + (if (it.hero != null) "+" else "") + it.rows.joinToString(",") { r -> r.label } }
        if (shape != this.shape) {
            // Structural change: the number of cards, of rows, or whether a
            // hero is present. Tear down and rebuild.
            this.shape = shape
            drawn.clear()
            val column = view.findViewById<LinearLayout>(R.id.diagCards)
            column.removeAllViews()
            for (card in cards) {
                val (cardView, views) = cardView(card)
                drawn += views
                column.addView(cardView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    if (column.childCount > 0) topMargin = a.resources.getDimensionPixelSize(R.dimen.gap_m)
                })
            }
        }

        // Same shape: update in place, so the values change without the
        // panel jumping or focus moving.
        for ((i, card) in cards.withIndex()) {
            // This index is valid because an equal shape means the same number of cards, in the
            // same order, as when drawn was filled.
            val views = drawn[i]
            // mutate() gives this dot its own drawable state, so the tint does not spread to other
            // views sharing the dot drawable.
            views.dot.background.mutate().setTint(a.getColor(dotColor(card.level)))
            card.hero?.let {
                views.hero?.text = it.value
                views.hero?.setTextColor(a.getColor(textColor(it.level, R.color.text_primary)))
            }
            for ((j, row) in card.rows.withIndex()) {
                // This relies on each card having one value view per row, in row order, as
                // cardView builds them.
                val label = views.values[j]
                if (label.text.toString() != row.value) label.text = row.value
                label.setTextColor(a.getColor(textColor(row.level, R.color.text_primary)))
            }
        }
    }

    private class Row(val label: String, val value: String, val level: Level = Level.NONE)

    /** [hero], when present, is the headline value under the title; it
     * counts toward [level] like the rows do. */
    private class Card(val title: String, val rows: List<Row>, val hero: Row? = null) {
        /**
         * maxOf needs a non-empty list, so a card needs at least one row or a hero before level is
         * read.
         */
        val level get() = (rows + listOfNotNull(hero)).maxOf { it.level }
    }

    /** The views of a drawn card that a refresh updates. */
    private class CardViews(val dot: View, val hero: TextView?, val values: List<TextView>)
    /**
     * Declaration order is the severity order: maxOf in Card.level and the offline summary compare
     * these by ordinal.
     */
    private enum class Level { NONE, OK, WARN, PROBLEM }

    private fun cardView(card: Card): Pair<View, CardViews> {
        val res = a.resources
        // Card padding is gap_m plus gap_xs on every side.
        val padding = res.getDimensionPixelSize(R.dimen.gap_m) + res.getDimensionPixelSize(R.dimen.gap_xs)

        val column = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.card)
            setPadding(padding, padding, padding, padding)
        }

        // Header: a state dot plus the title. The dot is the fast read.
        val header = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val dot = View(a).apply { setBackgroundResource(R.drawable.dot) }
        // The dot is 8 dp, turned into pixels for this screen.
        val dotSize = (8 * res.displayMetrics.density).toInt()
        header.addView(dot, LinearLayout.LayoutParams(dotSize, dotSize))
        header.addView(TextView(a, null, 0, R.style.Text_Overline).apply {
            text = card.title
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            marginStart = res.getDimensionPixelSize(R.dimen.gap_s)
        })
        column.addView(header)

        val heroView = card.hero?.let {
            TextView(a, null, 0, R.style.Text_Title).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }.also { view ->
                column.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = res.getDimensionPixelSize(R.dimen.gap_s)
                })
            }
        }

        // Rows: a fixed label column so values line up, like a receipt.
        val values = ArrayList<TextView>()
        for (row in card.rows) {
            val line = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            // An empty label gets no label column, and its value takes the full width with no
            // start margin.
            if (row.label.isNotEmpty()) line.addView(
                TextView(a, null, 0, R.style.Text_Caption).apply {
                    text = row.label
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_diag_label))
                }, LinearLayout.LayoutParams(res.getDimensionPixelSize(R.dimen.diag_label_width), WRAP_CONTENT)
            )
            val value = TextView(a, null, 0, R.style.Text).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_diag_value))
            }
            line.addView(value, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                if (row.label.isNotEmpty()) marginStart = res.getDimensionPixelSize(R.dimen.gap_s)
            })
            column.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = res.getDimensionPixelSize(R.dimen.gap_s)
            })
            values.add(value)
        }
        return column to CardViews(dot, heroView, values)
    }

    /**
     * Rows with no level give a neutral dot. textColor tints text only for WARN and PROBLEM; OK
     * keeps the normal color.
     */
    private fun dotColor(level: Level) = when (level) {
        Level.OK -> R.color.ok
        Level.WARN -> R.color.warn
        Level.PROBLEM -> R.color.problem
        Level.NONE -> R.color.text_tertiary
    }
    private fun textColor(level: Level, normal: Int) = when (level) {
        Level.PROBLEM -> R.color.problem
        Level.WARN -> R.color.warn
        else -> normal
    }

    /** From Android 10 starting on boot needs the overlay permission;
     * true while it is still missing. */
    private fun bootStartNeedsPermission() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(a)

    /** Opens this app's page of the overlay permission settings. */
    private fun openOverlaySetting() {
        try {
            a.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${a.packageName}"))
            )
        } catch (e: ActivityNotFoundException) {
            // No such settings screen: say where to find it instead.
            dialog().title(a.getString(R.string.dlg_overlay_title))
                .message(a.getString(R.string.dlg_overlay_message, a.packageName))
                .button(a.getString(R.string.dlg_ok)).show()
        }
    }

    /** Lets the server URL be changed on the device, or reset to the default. */
    private fun askServerUrl() {
        val dialog = dialog().title(a.getString(R.string.dlg_server_title))
            .message(a.getString(R.string.dlg_server_message))
        // The field starts with the URL the device uses right now.
        val field = dialog.input(Device.serverUrl)
        // Cancel has no action; it only closes the dialog.
        dialog.button(a.getString(R.string.dlg_cancel))
            .button(a.getString(R.string.dlg_server_default)) {
                a.changeServer(null)
                // Device.serverUrl is read after changeServer(null) returns, so the notice quotes
                // the URL in use after the reset.
                a.notice(a.getString(R.string.diag_notice_server_reset, Device.serverUrl))
            }
            .button(a.getString(R.string.dlg_server_save)) {
                val url = field.text.toString().trim()
                // Only http(s) addresses are accepted.
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    a.notice(a.getString(R.string.diag_notice_server_bad))
                } else {
                    a.changeServer(url)
                    a.notice(a.getString(R.string.diag_notice_server, url))
                }
            }
            .show()
    }

    companion object {
        /** Idle time after which the menu closes itself. */
        const val AUTO_CLOSE_MS = 2 * 60 * 1000L
        /**
         * This is both the repaint interval and how often the idle check runs, so the close can
         * come up to a second after two minutes.
         */
        const val REFRESH_MS = 1_000L
        const val FADE_MS = 180L

        /** Length of the timestamp a recent error line starts with. */
        const val RECENT_TIME_CHARS = 14

        private const val LOG_LINE_SPACING = 1.10f

        /** The [shape] of the log body. */
        private const val LOG_SHAPE = "log"

        /** A duration as days, hours and minutes, or minutes and seconds when short. */
        fun humanSeconds(total: Long): String {
            // For 90061 s this gives "1 d 1 h 1 min", and for 125 s "2 min 5 s". Seconds are shown
            // only when under an hour.
            val d = total / 86_400
            val h = total % 86_400 / 3_600
            val m = total % 3_600 / 60
            if (d > 0) return "$d d $h h $m min"
            if (h > 0) return "$h h $m min"
            return "$m min ${total % 60} s"
        }
    }
}
