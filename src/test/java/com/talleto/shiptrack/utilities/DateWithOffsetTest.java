/*
 * Round-trips DateWithOffset's string formats and checks that empty or null input falls back to
 * the current time.
 */
package com.talleto.shiptrack.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class DateWithOffsetTest {

    @Test
    public void dateFromOffsetReadsWhatTheFormatsWrite() {
        DateWithOffset dates = new DateWithOffset();
        // Rounded down to whole seconds because the format carries no milliseconds, so the round
        // trip can be compared exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(now, dates.dateFromOffset(dates.UTCDateWithOffset(new Date(now))).getTime());
        // Worked case: 14:30 at -0400 is 18:30 in UTC.
        assertEquals("2024-05-01T18:30:00+0000", dates.UTCDateWithOffset(dates.dateFromOffset("2024-05-01T14:30:00-0400")));
        assertTrue(Math.abs(dates.dateFromOffset(dates.dateWithOffset()).getTime() - now) < 2000);
    }

    @Test
    public void anEmptyOrUnreadableDateGivesTheCurrentTime() {
        // Taken one second early, so a fallback to the current time passes even across a clock
        // tick.
        long before = System.currentTimeMillis() - 1000;
        assertTrue(new DateWithOffset().dateFromOffset("").getTime() >= before);
        assertTrue(new DateWithOffset().dateFromOffset(null).getTime() >= before);
    }
}
