package top.draronor.signage

import java.security.MessageDigest
import java.util.Locale

const val MAX_BELIEVABLE_C = 150.0
const val MIN_BELIEVABLE_C = 1.0

// Words in a thermal zone's type that mark it as the chip rather than the board
private val CHIP_ZONE_WORDS = listOf("cpu", "gpu", "tsens", "core")

/** sha256 hex, lowercase. */
fun sha256Hex(s: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    return hex(md.digest(s.toByteArray(Charsets.UTF_8)))
}

fun hex(bytes: ByteArray): String {
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        val v = b.toInt() and 0xff
        sb.append("0123456789abcdef"[v shr 4])
        sb.append("0123456789abcdef"[v and 0x0f])
    }
    return sb.toString()
}

/**
 * A raw sysfs thermal reading as whole Celsius, or null if it is not believable.
 * Millidegrees and decidegrees are both in use, so the scale is guessed from the size.
 */
fun thermalCelsius(raw: Long): Int? {
    val celsius = when {
        raw >= 1000L -> raw / 1000.0
        raw >= 200L -> raw / 10.0
        else -> raw.toDouble()
    }
    return if (celsius >= MIN_BELIEVABLE_C && celsius <= MAX_BELIEVABLE_C) Math.round(celsius).toInt() else null
}

/**
 * Hottest believable zone whose type names the chip; the hottest of all zones if none does.
 */
fun pickChipCelsius(zones: List<Pair<String, Long>>): Int? {
    val readings = zones.mapNotNull { (type, raw) ->
        thermalCelsius(raw)?.let { type.lowercase(Locale.ROOT) to it }
    }
    val chip = readings.filter { (type, _) -> CHIP_ZONE_WORDS.any { type.contains(it) } }
    return chip.ifEmpty { readings }.maxOfOrNull { it.second }
}

/** The aggregate "cpu" line of /proc/stat, or null if it is not one. */
fun parseCpuLine(line: String): CpuTimes? {
    val parts = Regex("\\s+").split(line.trim(), 0)
    if (parts.firstOrNull() != "cpu" || parts.size < 5) return null
    val ticks = parts.drop(1).take(8).map { it.toLongOrNull() ?: return null }
    // idle plus iowait
    return CpuTimes(ticks.sum(), ticks[3] + (ticks.getOrNull(4) ?: 0L))
}

/** Busy share between two samples, 0..100, or null if no time passed. */
fun cpuLoadPercent(a: CpuTimes, b: CpuTimes): Int? {
    val total = b.total - a.total
    if (total <= 0L) return null
    return (100L * (total - (b.idle - a.idle)) / total).toInt().coerceIn(0, 100)
}
