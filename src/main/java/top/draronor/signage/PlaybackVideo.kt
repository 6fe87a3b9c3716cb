/*
 * Reads playback events from the video's channel; both helpers suspend until an event arrives.
 */
package top.draronor.signage

import kotlinx.coroutines.channels.Channel

/** The next event of the playing video, whatever it is. */
internal suspend fun receiveFirstEvent(ev: Channel<Playback.VideoEvent>): Playback.VideoEvent = ev.receive()

/** The next event of the playing video that is not a first-frame report. */
internal suspend fun awaitEndEvent(ev: Channel<Playback.VideoEvent>): Playback.VideoEvent {
    var got: Playback.VideoEvent = ev.receive()
    // Compared by identity with the FirstFrame object; any number of those are skipped.
    while (got === Playback.VideoEvent.FirstFrame) got = ev.receive()
    return got
}
