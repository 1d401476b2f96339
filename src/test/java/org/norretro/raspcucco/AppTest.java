/*
 * Checks App's static time helpers on top of the server and the reset state that AppTestBase
 * prepares.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class AppTest extends AppTestBase {

    /** Three hourly times, the first starting the given minutes after now. */
    private static String[] timesFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        String[] times = new String[3];
        for (int i = 0; i < 3; i++, calendar.add(Calendar.HOUR_OF_DAY, 1))
            times[i] = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return times;
    }

    @Test
    public void dateRequestsBeforeAnAnswerAddNoThreads() {
        // Volley network threads never end, so an unchanged count after two date requests, made
        // before either is answered, means neither call started a new request queue.
        long threads = volleyThreads();
        App.getDate();
        App.getDate();
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void halfAStepOutsideTheTimesMapsToTheEndSlotFurtherOutToNone() {
        // Local noon keeps every time used below, from 9:24 at the earliest to 15:36 at the
        // latest, within the same day.
        useLocalNoon();
        App.setRaspDate(new Date());
        // The first time is 24 minutes ahead, less than half an hour, so the result is slot 0; at
        // 36 minutes it is -1. With -144 the last slot was 24 minutes ago, giving 2; with -156 it
        // was 36 minutes ago, giving -1. With -60 the middle time is now.
        assertEquals(0, App.findCurrentTimeIndex(timesFromNow(24)));
        assertEquals(-1, App.findCurrentTimeIndex(timesFromNow(36)));
        assertEquals(2, App.findCurrentTimeIndex(timesFromNow(-144)));
        assertEquals(-1, App.findCurrentTimeIndex(timesFromNow(-156)));
        assertEquals(1, App.findCurrentTimeIndex(timesFromNow(-60)));
    }
}
