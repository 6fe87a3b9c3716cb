package top.draronor.signage

/**
 * Server manifest; every state carries its poll interval in seconds.
 */
sealed class Manifest {
    /**
     * Seconds, unlike the millisecond delays here; convert before using it with delay.
     */
    abstract val pollSeconds: Int
}
