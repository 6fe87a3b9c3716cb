package top.draronor.signage

/**
 * Wall-clock time with the server's offset applied, once the device clock is
 * off by more than [CORRECT_ABOVE_MS].
 */
object Clock {

    /** Correct the clock only when it is off by more than this. */
    const val CORRECT_ABOVE_MS = 120_000L

    /** Server time minus device time, or null while unknown. */
    @Volatile var offsetMs: Long? = null

    /**
     * Plain device time while the offset is unknown or within CORRECT_ABOVE_MS.
     */
    fun now(): Long = correctedTime(System.currentTimeMillis(), offsetMs ?: 0)

    /** Whether the known offset is large enough to be applied. */
    val correcting: Boolean
        get() = offsetMs?.let { needsClockCorrection(it) } == true
}
