/*
 * Robolectric tests that check what each image or web destination shows once the stub server has
 * answered. Each test serves images built by png at host paths, then opens a destination through
 * the navigation. Because loading runs off the main thread, each test waits on a view condition
 * before it asserts. The synoptic test sets the default time zone so that the local clock reads
 * midnight, derives the expected chart from the UTC clock, and checks that switching provider adds
 * no Volley threads.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** Satellite, webcam, synoptic, radar and station views. */
public class ImageViewsTest extends AppTestBase {
    /**
     * Host and path without a scheme, the same form that serve and requested take.
     */
    private static final String SATELLITE = "www.sat24.com/image.ashx?country=it&type=loop&sat=vis";

    /**
     * The account is stored before launch, because a first run shows only the account screen.
     */
    private void openView(int destinationId) {
        storeAccount();
        launch();
        open(destinationId);
    }

    @Test
    public void satelliteShowsTheServedImage() throws Exception {
        serve(SATELLITE, png(64, 48));
        openView(R.id.nav_satellite);
        // The drawable arrives asynchronously, so the test waits for it before it checks that the
        // progress bar is hidden again.
        waitFor(() -> ((ImageView) view(R.id.imageView)).getDrawable() != null);
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void aFailedSatelliteDownloadShowsNoImage() {
        openView(R.id.nav_satellite);
        // Nothing is served, so the download fails. Waiting for both the request and the hidden
        // bar keeps the null check from running before the failure is handled.
        waitFor(() -> requested(SATELLITE) && view(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertNull(((ImageView) view(R.id.imageView)).getDrawable());
    }

    @Test
    public void eachWebcamShowsItsOwnImage() throws Exception {
        serve("www.webcam-host.example/webcam/raspi2php.php", png(64, 48));
        serve("www.webcam-host.example/webcam2/raspi2php.php", png(32, 24));
        openView(R.id.nav_webcam1);
        waitFor(() -> ((ImageView) view(R.id.imageView)).getDrawable() != null);
        // The two served sizes tell the webcams apart: 64 wide for the first and 32 for the
        // second.
        assertEquals(64, ((ImageView) view(R.id.imageView)).getDrawable().getIntrinsicWidth());
        open(R.id.nav_webcam2);
        waitFor(() -> ((ImageView) view(R.id.imageView)).getDrawable() != null);
        assertEquals(32, ((ImageView) view(R.id.imageView)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void synopticChartsOfBothProviders() throws Exception {
        // Local midnight; the chart is the UTC one of an hour ago, floored to 00 or 12.
        Calendar chart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // An offset of minus the UTC hour puts the local clock at 00. For example, UTC 14:20 gives
        // GMT-14 and a local time of 00:20.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", -chart.get(Calendar.HOUR_OF_DAY))));
        // Going back one hour gives UTC 13:20 in that example, so the hour is "12". At UTC 09:20
        // it becomes 08:20 and gives "00". At UTC 00:30 the day rolls back to the previous date.
        chart.add(Calendar.HOUR, -1);
        String day = String.format("%02d", chart.get(Calendar.DAY_OF_MONTH));
        String month = String.format("%02d", chart.get(Calendar.MONTH) + 1);
        String hour = chart.get(Calendar.HOUR_OF_DAY) < 12 ? "00" : "12";
        // Both providers are served. The date text is checked only for the first provider, which
        // is selected on open.
        serve("cdn.knmi.nl/knmi/map/page/weer/waarschuwingen_verwachtingen/weerkaarten/AL" + day + hour + "_large.gif", png(80, 60));
        serve("datapoint.metoffice.gov.uk/public/data/image/wxfcs/surfacepressure/gif?timestep=0&key=YOUR_METOFFICE_API_KEY", png(80, 60));
        openView(R.id.nav_synoptic);
        TextView date = view(R.id.textViewDate);
        waitFor(() -> date.length() > 0);
        assertEquals(day + "/" + month + " alle " + hour + ":00 UTC", date.getText().toString());
        assertTrue(((SubsamplingScaleImageView) view(R.id.imageView)).hasImage());

        // Both switches after this point must reuse the existing request queue rather than start
        // new Volley threads.
        long threads = volleyThreads();
        click(R.id.imageButtonNext);
        waitFor(() -> ((Spinner) view(R.id.spinner)).getSelectedItemPosition() == 1);
        // The second provider's chart shows "0" as its date text.
        assertEquals("0", date.getText().toString());

        click(R.id.imageButtonNext);
        // With two providers, Next from position 1 wraps back to 0.
        waitFor(() -> ((Spinner) view(R.id.spinner)).getSelectedItemPosition() == 0);
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void radarAndStationsLoadTheirPages() {
        openView(R.id.nav_radar);
        // Radar is a WebView, and the page it last loaded must equal the radar_url string
        // resource.
        assertEquals(activity.getString(R.string.radar_url), shadowOf((WebView) shown().getView()).getLastLoadedUrl());
        int[] stations = {R.id.nav_antenne, R.id.nav_top, R.id.nav_para};
        int[] urls = {R.string.station1_url, R.string.station2_url, R.string.station3_url};
        // The stations and urls arrays pair up by index.
        for (int i = 0; i < 3; i++) {
            open(stations[i]);
            assertNotNull(shown().getView());
            assertEquals(activity.getString(urls[i]), shadowOf((WebView) shown().getView()).getLastLoadedUrl());
        }
    }
}
