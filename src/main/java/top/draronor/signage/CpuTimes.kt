package top.draronor.signage

/** Total and idle CPU time. */
data class CpuTimes(val total: Long, val idle: Long)
