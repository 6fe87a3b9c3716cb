/*
 * Wraps the content swap in a transition: beforeSwap runs first, the caller swaps the content,
 * then afterSwap runs. The Boolean that beforeSwap reports through onHeld for a slide is meant to
 * come back as slid. A fade calls fadeCurtain with 1 before the swap and 0 after it.
 */
package top.draronor.signage

import android.os.SystemClock

/**
 * Runs before the content swap: a fade raises the curtain; a slide holds the outgoing
 * frame and reports through [onHeld] whether it could be held.
 */
internal suspend fun Playback.beforeSwap(transition: Transition, onHeld: (Boolean) -> Unit) {
    when (transition) {
        Transition.FADE -> fadeCurtain(1f)
        Transition.SLIDE -> onHeld(holdOutgoing())
        Transition.CUT -> Unit
    }
}

/**
 * Runs after the content swap: reports the start times through [onShown], marks [item]
 * as on screen, clears the message and reveals the new content. A slide whose outgoing
 * frame was not held ([slid] false) just drops the curtain.
 */
internal suspend fun Playback.afterSwap(
    item: Item,
    transition: Transition,
    slid: Boolean,
    onShown: (startedAt: Long, shownAt: Long) -> Unit,
) {
    // Both times are taken before the reveal starts, so they mark the swap rather than the end of
    // the animation.
    onShown(Clock.now(), SystemClock.elapsedRealtime())
    onScreen = item
    onMessage(null)
    if (transition == Transition.FADE) {
        fadeCurtain(0f)
    } else if (slid) {
        // Video items slide in videoBox; every other kind slides in image.
        slideIn(if (item.kind == "video") videoBox else image)
    } else {
        // Reached by a cut and by a slide whose frame was not held.
        curtain.alpha = 0f
    }
}
