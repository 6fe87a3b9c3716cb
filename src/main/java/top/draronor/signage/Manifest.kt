/*
 * Turns the server's JSON manifest text into a Manifest. parseManifest clamps pollSeconds, then
 * branches on status to build either an unpaired state with its pairing code or a paired state
 * with display settings, schedules and playlists of items. Optional arrays go through objects(),
 * so an absent array yields an empty list, while a missing required key throws from org.json. The
 * RFC3339 helpers convert between timestamp strings and UTC epoch milliseconds.
 */
package top.draronor.signage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Server manifest; every state carries its poll interval in seconds.
 */
sealed class Manifest {
    abstract val pollSeconds: Int
}

private const val MIN_POLL_SECONDS = 5
private const val MAX_POLL_SECONDS = 3600

/** The server's whole display state. */
fun parseManifest(text: String): Manifest {
    val o = JSONObject(text)
    // A server value of 0 becomes 5 and 86400 becomes 3600; a missing or non-integer pollSeconds
    // throws JSONException.
    val pollSeconds = o.getInt("pollSeconds").coerceIn(MIN_POLL_SECONDS, MAX_POLL_SECONDS)
    // Any status other than these two throws IOException, so a bad manifest surfaces as an
    // exception, never as null.
    return when (val status = o.getString("status")) {
        "unpaired" -> Unpaired(
            code = o.getString("code"),
            codeExpiresIn = o.optInt("codeExpiresIn", 0),
            pollSeconds = pollSeconds,
        )
        "paired" -> {
            val d = o.getJSONObject("display")
            Paired(
                pollSeconds = pollSeconds,
                serverTime = o.stringOrNull("serverTime"),
                display = DisplayInfo(
                    id = d.getString("id"),
                    name = d.optString("name"),
                    orientation = d.optString("orientation", "landscape"),
                    timezone = d.optString("timezone", "Asia/Ho_Chi_Minh"),
                ),
                defaultPlaylistId = o.stringOrNull("defaultPlaylistId"),
                schedules = o.optJSONArray("schedules").objects().map(::parseSchedule),
                playlists = o.optJSONArray("playlists").objects().map { p ->
                    Playlist(
                        id = p.getString("id"),
                        shuffle = p.optBoolean("shuffle", false),
                        transition = p.optString("transition", "cut"),
                        items = p.optJSONArray("items").objects().map {
                            // A missing durationMs becomes 0 and a missing size -1; sha256 is
                            // lowercased so upper- and lower-case hex parse to the same value.
                            Item(
                                mediaId = it.getString("mediaId"),
                                kind = it.getString("kind"),
                                durationMs = it.optLong("durationMs", 0),
                                sha256 = it.getString("sha256").lowercase(),
                                size = it.optLong("size", -1),
                                contentType = it.optString("contentType"),
                                url = it.getString("url"),
                            )
                        },
                    )
                },
            )
        }
        else -> throw java.io.IOException("unknown manifest status \"$status\"")
    }
}

fun parseSchedule(s: JSONObject) = Schedule(
    id = s.getString("id"),
    playlistId = s.getString("playlistId"),
    days = s.getInt("days"),
    startMin = s.getInt("startMin"),
    endMin = s.getInt("endMin"),
    validFrom = s.stringOrNull("validFrom"),
    validUntil = s.stringOrNull("validUntil"),
    priority = s.optInt("priority", 0),
)

/**
 * isNull is true both for an absent key and for an explicit JSON null, so both give null.
 */
fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else getString(key)

/**
 * A null receiver, as optJSONArray returns for an absent key, gives an empty list; a non-object
 * element throws.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

// --- RFC3339 subset ---------------------------------------------------------
// The fractional part may be omitted, and offsets can be "Z" or
// "+07:00" style.

private val RFC3339 = Regex(
    """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(\.\d+)?(Z|[+-]\d{2}:\d{2})"""
)

/** UTC instant, or null when unparseable. The offset (if any) is folded in. */
fun parseRfc3339(s: String): Long? {
    // Text that doesn't match gives null, e.g. a missing offset, a lowercase 't' or missing
    // seconds.
    val m = RFC3339.matchEntire(s.trim()) ?: return null
    val g = m.groupValues
    val utcMillis = java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("UTC")).apply {
        // clear() zeroes the milliseconds the calendar would otherwise take from the current time.
        clear()
        set(
            g[1].toInt(), g[2].toInt() - 1, g[3].toInt(),
            g[4].toInt(), g[5].toInt(), g[6].toInt(),
        )
    }.timeInMillis
    // Scales the fraction to milliseconds: ".5" becomes 500, and ".123456" is cut to 123.
    val frac = if (g[7].isEmpty()) 0 else g[7].drop(1).padEnd(3, '0').take(3).toInt()
    val offset = when (g[8]) {
        "Z" -> 0
        else -> (if (g[8][0] == '-') -1 else 1) *
            (g[8].substring(1, 3).toInt() * 60 + g[8].substring(4, 6).toInt())
    }
    // Subtracting the offset yields UTC: 12:00:00+07:00 has offset 420 minutes and becomes
    // 05:00:00Z.
    return utcMillis + frac - offset * 60_000L
}

fun formatRfc3339(millis: Long): String =
    java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT).apply {
        // Output is always UTC with three fraction digits, e.g. 0 formats as
        // 1970-01-01T00:00:00.000Z.
        timeZone = java.util.TimeZone.getTimeZone("UTC")
    }.format(java.util.Date(millis))
