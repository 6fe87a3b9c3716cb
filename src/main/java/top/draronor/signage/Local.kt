package top.draronor.signage

/**
 * Local date, weekday and minute of day.
 */
data class Local(val date: String, val weekday: Int, val minute: Int)
