@file:JvmName("ScheduleKt")

package top.draronor.signage

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/*
 * Schedule resolution — [matches] window, [resolve] selection, [localAt] in-zone reduction.
 */

/** Resolve a zone id, returning `null` (not an exception) rather than the "GMT" fallback. */
fun zoneOrNull(id: String): TimeZone? {
    val z = TimeZone.getTimeZone(id)
    // Unknown ids come back as GMT, while an explicit "GMT" request is kept.
    return if (z.id == "GMT" && id != "GMT") null else z
}

/** Reduce an instant to `(yyyy-MM-dd, weekday 0..6 Sun=0, minute-of-day)` in [zone]. */
fun localAt(atMillis: Long, zone: TimeZone): Local {
    val cal = GregorianCalendar(zone).apply { timeInMillis = atMillis }
    val date = String.format(
        Locale.ROOT, "%04d-%02d-%02d",
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
    )
    return Local(
        date = date,
        weekday = cal.get(Calendar.DAY_OF_WEEK) - 1, // Calendar: Sun=1..Sat=7 → 0..6
        minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
    )
}

private fun onDay(s: Schedule, weekday: Int): Boolean = s.days and dayBit(weekday) != 0

/**
 * Adding 7 makes Sunday (0) map to Saturday (6) instead of -1.
 */
private fun prevWeekday(weekday: Int): Int = (weekday - 1 + 7) % 7

private fun validOn(s: Schedule, date: String): Boolean {
    // Plain string comparison follows date order only because the dates are zero-padded
    // yyyy-MM-dd.
    if (s.validFrom != null && date < s.validFrom) return false
    if (s.validUntil != null && date > s.validUntil) return false
    return true
}

/**
 * Window membership. Same-day (`start<end`) is half-open `[start, end)`; overnight (`start>end`)
 * is `[start, 24:00) ∪ [00:00, end)`. The day bitmask applies to the day the window *starts* in —
 * Mon 22:00→02:00 runs Tue 01:00 even if Tuesday isn't selected.
 */
fun matches(s: Schedule, l: Local): Boolean {
    // Validity is checked against the date of the instant, so an overnight window's tail after
    // midnight must also be valid on the following date.
    if (!validOn(s, l.date)) return false
    return when {
        s.startMin < s.endMin -> onDay(s, l.weekday) &&
            l.minute >= s.startMin && l.minute < s.endMin
        // A 22:00→02:00 window is start 1320, end 120. Tue 01:00 is minute 60 and matches through
        // Monday's bit.
        s.startMin > s.endMin -> (onDay(s, l.weekday) && l.minute >= s.startMin) ||
            (onDay(s, prevWeekday(l.weekday)) && l.minute < s.endMin)
        else -> onDay(s, l.weekday) // degenerate start==end: all day
    }
}

/**
 * The lower id wins a tie, using String ordering rather than numeric order.
 */
private fun outranks(a: Schedule, b: Schedule): Boolean =
    if (a.priority != b.priority) a.priority > b.priority else a.id < b.id

/** Highest priority wins; ties broken by lexicographic `id`. No match → `defaultPlaylistId`. */
fun resolve(
    schedules: List<Schedule>,
    defaultPlaylistId: String?,
    atMillis: Long,
    zone: TimeZone,
): Resolution {
    val l = localAt(atMillis, zone)
    var best: Schedule? = null
    // The comparison is strict, so an exact tie in priority and id keeps the earlier schedule.
    for (s in schedules) if (matches(s, l) && (best == null || outranks(s, best))) best = s
    return best?.let { Resolution(it.playlistId, it.id) } ?: Resolution(defaultPlaylistId, null)
}

/** Bit for [weekday] (0..6, Sun=0) in [Schedule.days]. */
fun dayBit(weekday: Int): Int = 1 shl weekday
