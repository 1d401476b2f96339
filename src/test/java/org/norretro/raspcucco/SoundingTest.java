/*
 * Tests the sounding view. It opens on the first site at 12:00, which is the fifth time, showing
 * the served forecast date. Next from the last time wraps to the first without new Volley threads.
 * The time button loads the current hour only when the forecast date is today, and otherwise shows
 * a toast.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SoundingTest extends AppTestBase {

    /**
     * Reads the time from the selected item of the second spinner.
     */
    private String shownTime() {
        return ((Spinner) view(R.id.spinnerB)).getSelectedItem().toString();
    }

    private void openSounding() {
        storeAccount();
        launch();
        open(R.id.nav_sounding);
    }

    @Test
    public void opensWithTheFirstSiteAtTheFifthTimeAndTheForecastDate() throws Exception {
        // A fixed date gives a fixed weekday in the expected text.
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-17");
        serveForecastDate(date);
        serve(FCST + "sounding1.curr.1200lst.d2.png", png(30, 40));
        openSounding();
        // The cache key joins the site and the time.
        waitFor(() -> App.getSoundingCache("Monte Cucco_12:00") != null);
        assertEquals("Monte Cucco", ((Spinner) view(R.id.spinner)).getSelectedItem());
        assertEquals("12:00", shownTime());
        assertEquals("Thursday 17 December 2026", ((TextView) view(R.id.textViewDate)).getText().toString());
    }

    @Test
    public void nextTimeFromTheLastWrapsToTheFirst() throws Exception {
        // The stored default time makes the view open at 18:00. Next from there wraps to 08:00,
        // the first time.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("defSoundingTime", "18:00").commit();
        serve(FCST + "sounding1.curr.1800lst.d2.png", png(30, 40));
        serve(FCST + "sounding1.curr.0800lst.d2.png", png(30, 40));
        openSounding();
        waitFor(() -> shownTime().equals("18:00"));
        long threads = volleyThreads();
        click(R.id.imageButtonNextB);
        waitFor(() -> shownTime().equals("08:00"));
        // The wrap reuses the request queue.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void nowLoadsTheCurrentHourOnlyWhenTheForecastIsForToday() throws Exception {
        useLocalNoon();
        // The current time rounds to the nearest hour: 12:10 gives 1200 and 12:40 gives 1300.
        String hour = Calendar.getInstance().get(Calendar.MINUTE) < 30 ? "1200" : "1300";
        serveForecastDate(new Date());
        openSounding();
        click(R.id.imageButtonTime);
        waitFor(() -> requested(FCST + "sounding1.curr." + hour + "lst.d2.png"));

        // A forecast date two days old is not today, so the time button shows the no-data toast.
        App.setRaspDate(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        ShadowToast.reset();
        click(R.id.imageButtonTime);
        // The licence refusal may toast after it, so any toast since the reset counts.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.str_not_data_now)));
    }
}
