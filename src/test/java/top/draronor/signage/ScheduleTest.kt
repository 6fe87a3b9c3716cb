/*
 * Checks the schedule rules as plain functions, with no Android runtime. localAt turns an instant
 * and a zone into a Local of date, day number and minute of day. matches tests one Schedule
 * against a Local, and resolve picks the playlist for an instant from a list of schedules, falling
 * back to the default id.
 */
package top.draronor.signage

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private val everyDay = 0b1111111

    /**
     * Start and end are minutes from midnight, so 8 * 60 is 08:00. The playlist id is the schedule
     * id with a pl- prefix, so each Resolution shows which schedule won.
     */
    private fun schedule(id: String, start: Int, end: Int, days: Int = everyDay, priority: Int = 0, from: String? = null, until: String? = null) =
        Schedule(id, "pl-$id", days, start, end, from, until, priority)

    /** Wednesday 2026-12-16 at [hour]:[minute], UTC. */
    private fun wednesday(hour: Int, minute: Int = 0) = parseRfc3339("2026-12-16T%02d:%02d:00Z".format(hour, minute))!!

    @Test fun theHighestPriorityMatchWinsTiesGoToTheLowerIdElseTheDefault() {
        val morning = schedule("b", 8 * 60, 12 * 60)
        val urgent = schedule("z", 9 * 60, 10 * 60, priority = 5)
        val twin = schedule("a", 8 * 60, 12 * 60)
        assertEquals(Resolution("pl-z", "z"), resolve(listOf(morning, urgent, twin), "main", wednesday(9, 30), utc))
        // At 11:00 the priority 5 window has closed at 10:00, leaving two priority 0 matches, and
        // a comes before b.
        assertEquals(Resolution("pl-a", "a"), resolve(listOf(morning, urgent, twin), "main", wednesday(11), utc))
        // The window is half open: at its end the default plays.
        assertEquals(Resolution("main", null), resolve(listOf(morning, urgent, twin), "main", wednesday(12), utc))
    }

    @Test fun theScheduleIsReadInTheDisplaysZone() {
        val morning = schedule("m", 8 * 60, 12 * 60)
        // 09:00 UTC is 16:00 in Ho Chi Minh City.
        assertEquals("main", resolve(listOf(morning), "main", wednesday(9), TimeZone.getTimeZone("Asia/Ho_Chi_Minh")).playlistId)
        // The Local holds the zone's date, day 3 for Wednesday and minute 960, which is 16:00.
        assertEquals(Local("2026-12-16", 3, 16 * 60), localAt(wednesday(9), TimeZone.getTimeZone("Asia/Ho_Chi_Minh")))
        assertNull(zoneOrNull("Mars/Olympus"))
        assertEquals("GMT", zoneOrNull("GMT")!!.id)
    }

    @Test fun anOvernightWindowRunsPastMidnightOnTheDayItStarted() {
        // Tuesday 22:00 to 02:00, Tuesday only.
        val late = schedule("n", 22 * 60, 2 * 60, days = dayBit(2))
        assertTrue(matches(late, Local("2026-12-15", 2, 23 * 60)))
        // 01:00 on Wednesday still matches because the window opened on Tuesday, while 23:00 on
        // Wednesday does not, as Wednesday's bit is not set.
        assertTrue(matches(late, Local("2026-12-16", 3, 60)))
        assertFalse(matches(late, Local("2026-12-16", 3, 3 * 60)))
        assertFalse(matches(late, Local("2026-12-16", 3, 23 * 60)))
        // Saturday night into Sunday.
        assertTrue(matches(schedule("s", 22 * 60, 2 * 60, days = dayBit(6)), Local("2026-12-20", 0, 60)))
    }

    @Test fun validityDatesBoundTheScheduleInclusively() {
        // Start and end are both 0, yet minute 600 matches below, so here only the dates decide.
        val december = schedule("d", 0, 0, from = "2026-12-01", until = "2026-12-16")
        assertTrue(matches(december, Local("2026-12-16", 3, 600)))
        assertFalse(matches(december, Local("2026-12-17", 4, 600)))
        assertFalse(matches(december, Local("2026-11-30", 1, 600)))
    }
}
