package top.draronor.signage

/**
 * One playlist item.
 */
data class Item(
    val mediaId: String,
    val kind: String,
    val durationMs: Long,
    val sha256: String,
    val size: Long,
    val contentType: String,
    val url: String,
)
