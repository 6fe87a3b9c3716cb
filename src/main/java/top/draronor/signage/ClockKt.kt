@file:JvmName("ClockKt")

package top.draronor.signage

import kotlin.math.abs

/** True when the offset exceeds [Clock.CORRECT_ABOVE_MS] either way. */
fun needsClockCorrection(offsetMs: Long): Boolean =
    abs(offsetMs) > Clock.CORRECT_ABOVE_MS

/**
 * With an offset of 90_000, deviceMs is returned unchanged; with 150_000, it is added.
 */
fun correctedTime(deviceMs: Long, offsetMs: Long): Long =
    if (needsClockCorrection(offsetMs)) deviceMs + offsetMs else deviceMs

/** The server's time, taking the round trip's latency as symmetric. */
fun clockOffset(serverMs: Long, sentAtMs: Long, receivedAtMs: Long): Long =
    serverMs - (sentAtMs + (receivedAtMs - sentAtMs) / 2)
