package top.draronor.signage

// Why nothing is being played.
sealed class IdleReason {
    /**
     * Reasons without data are singletons; Downloading carries counts, so it is a class.
     */
    object NoContent : IdleReason()

    /// [ready] of [total] items are available.
    class Downloading(val ready: Int, val total: Int) : IdleReason()

    object Unplayable : IdleReason()
}
