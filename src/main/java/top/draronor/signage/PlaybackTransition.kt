@file:JvmName("PlaybackKt")

package top.draronor.signage

/** Maps a playlist's transition name to a [Transition]; unknown names cut. */
internal fun transitionOf(name: String): Transition = when (name) {
    "fade" -> Transition.FADE
    "slide" -> Transition.SLIDE
    else -> Transition.CUT
}
