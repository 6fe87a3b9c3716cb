package top.draronor.signage

/** The playlist a device should show at an instant, and the schedule that chose it (if any). */
data class Resolution(val playlistId: String?, val scheduleId: String?)
