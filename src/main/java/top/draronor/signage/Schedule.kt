package top.draronor.signage

/** A time slot mapped to a playlist. */
data class Schedule(
    val id: String,
    val playlistId: String,
    val days: Int,
    /** Minutes since local midnight. */
    val startMin: Int,
    val endMin: Int,
    /** Inclusive `yyyy-MM-dd` bounds, or `null` for open-ended. */
    val validFrom: String?,
    val validUntil: String?,
    val priority: Int,
)
