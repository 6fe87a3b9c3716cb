/*
 * Lists three transition styles as a bare internal enum with no fields.
 */
package top.draronor.signage

/**
 * Transition styles.
 */
internal enum class Transition {
    CUT,
    FADE,
    SLIDE,
}
