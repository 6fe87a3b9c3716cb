/*
 * A Manifest variant holding a code, its expiry value and a poll interval.
 */
package top.draronor.signage

/**
 * pollSeconds overrides a property that Manifest declares.
 */
data class Unpaired(
    val code: String,
    val codeExpiresIn: Int,
    override val pollSeconds: Int
) : Manifest()
