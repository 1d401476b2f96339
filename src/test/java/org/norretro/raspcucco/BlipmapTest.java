/*
 * Drives the blipmap screen from launch onward. Each test serves images and data grids for chosen
 * parameters, stores an account, starts MainActivity and opens the blipmap from the drawer, then
 * runs the main looper until the network results have been shown. The tests check the positions of
 * the parameter and time spinners, the value line read under the pin, which files were requested,
 * that a late answer does not overwrite the shown parameter, and that a long press on the map
 * moves the pin.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.norretro.raspcucco.libs.PinView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class BlipmapTest extends AppTestBase {

    /** Serves a parameter's images at 12:00 and its data grid, whose cell under the default pin holds pinValue. */
    private void serveParameter(String urlCode, String dataCode, int pinValue) throws Exception {
        // The images use the 12:00 names under FCST. The grid may come under another code, as
        // sfcwind reads sfcwindspd.
        serve(FCST + urlCode + ".curr.1200lst.d2.body.png", png(600, 597));
        serve(FCST + urlCode + ".curr.1200lst.d2.foot.png", png(600, 40));
        // Four header lines are followed by 70 rows of 70 numbers, separated by spaces, with a
        // newline after the 70th. Only row 52, column 30, the cell under the pin set in
        // AppTestBase, holds pinValue; every other cell is 0.
        StringBuilder grid = new StringBuilder("header\nheader\nheader\nheader\n");
        for (int row = 0; row < 70; row++) {
            for (int col = 0; col < 70; col++)
                grid.append(row == 52 && col == 30 ? pinValue : 0).append(col < 69 ? " " : "\n");
        }
        serve(FCST + dataCode + ".curr.1200lst.d2.data", grid.toString());
    }

    private void openBlipmap(String defaultCode) {
        // With null the screen opens on the app's default parameter; otherwise defBlipmap in the
        // Settings preferences chooses it.
        if (defaultCode != null)
            RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                    .putString("defBlipmap", defaultCode).commit();
        storeAccount();
        launch();
        open(R.id.nav_blipmap);
    }

    private String value() {
        return ((TextView) view(R.id.textViewValue)).getText().toString();
    }

    private int parameter() {
        return ((Spinner) view(R.id.spinner)).getSelectedItemPosition();
    }

    @Test
    public void opensTheDefaultParameterAtTheFifthTimeWithTheValueUnderThePin() throws Exception {
        serveParameter("wstar", "wstar", 250);
        openBlipmap(null);
        waitFor(() -> value().length() > 0 && ((ImageView) view(R.id.imageViewLegend)).getDrawable() != null);
        // A stored 250 shows as 2.5 m/s, so wstar values are read in hundredths.
        assertEquals("Thermal updraft velocity: 2.5 m/s", value());
        assertEquals(1, parameter());
        assertEquals("12:00", ((Spinner) view(R.id.spinnerB)).getSelectedItem());
        waitFor(() -> ((PinView) view(R.id.imageView)).hasImage());
    }

    @Test
    public void nextSkipsGroupHeadersAndValuesFollowEachParametersUnit() throws Exception {
        serveParameter("wstar", "wstar", 250);
        // wstar_bsratio has its own images but reads the wstar grid, so it shows the same 2.5.
        serveParameter("wstar_bsratio", "wstar", 250);
        serveParameter("sfcwind", "sfcwindspd", 10);
        openBlipmap(null);
        waitFor(() -> parameter() == 1);
        // Next moves from position 1 to 2 and then from 2 to 4, skipping the group header at 3.
        // For the wind, a stored 10 shows as 36.0 km/h, a factor of 3.6.
        click(R.id.imageButtonNext);
        waitFor(() -> parameter() == 2 && value().length() > 0);
        assertEquals("Updraft velocity and B/S ratio: 2.5 m/s", value());
        assertTrue(requested(FCST + "wstar_bsratio.curr.1200lst.d2.body.png"));

        click(R.id.imageButtonNext);
        waitFor(() -> parameter() == 4 && value().length() > 0);
        assertEquals("Surface wind: 36.0 km/h", value());
    }

    @Test
    public void anAnswerForAnEarlierStepDoesNotReplaceTheShownParameter() throws Exception {
        serveParameter("wstar", "wstar", 250);
        serveParameter("wstar_bsratio", "wstar", 250);
        serveParameter("sfcwind", "sfcwindspd", 10);
        openBlipmap(null);
        waitFor(() -> parameter() == 1 && value().length() > 0);
        long threads = volleyThreads();
        click(R.id.imageButtonNext);
        waitFor(() -> parameter() == 2 && value().length() > 0);
        // Back to the cached parameter while the answers for the next one are still on their way.
        view(R.id.imageButtonNext).performClick();
        // The two clicks run without idling in between, so the requests for position 2's successor
        // are still pending when Previous returns to 1. settle() lets those answers arrive; they
        // must not replace the cached value of position 1, and no new Volley thread may have
        // started.
        view(R.id.imageButtonPrevious).performClick();
        settle();
        assertEquals(1, parameter());
        assertEquals("Thermal updraft velocity: 2.5 m/s", value());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void aZeroCloudbaseOrAMissingGridShowsNoValue() throws Exception {
        serveParameter("zsfclclmask", "zsfclclmask", 0);
        serveParameter("zblclmask", "zblclmask", 300);
        serve(FCST + "blcloudpct.curr.1200lst.d2.body.png", png(600, 597));
        openBlipmap("zsfclclmask");
        // The cache key is the code and the time joined by an underscore. Waiting for the cache
        // entry makes sure the grid has been answered, because an empty value would also be seen
        // before it arrives. A stored cloudbase of 0 shows nothing, while 300 shows as 300.0 m.
        waitFor(() -> App.getBlipmapDataCache("zsfclclmask_12:00") != null && parameter() == 13);
        assertEquals("", value());

        click(R.id.imageButtonNext);
        waitFor(() -> parameter() == 14 && value().length() > 0);
        assertEquals("Overcast cloudbase: 300.0 m", value());

        click(R.id.imageButtonNext);
        // Only a body image is served for blcloudpct, with no grid, so the value stays empty.
        waitFor(() -> parameter() == 15);
        assertEquals("", value());
    }

    @Test
    public void previousAndNextTimeWrapAround() throws Exception {
        // Only 18:00 files exist. From position 1, Previous wraps to the last position, 21, whose
        // sfcdewpt files are served. Next time then wraps from 18:00 to 08:00.
        serve(FCST + "wstar.curr.1800lst.d2.body.png", png(600, 597));
        serve(FCST + "sfcdewpt.curr.1800lst.d2.body.png", png(600, 597));
        serve(FCST + "sfcdewpt.curr.0800lst.d2.body.png", png(600, 597));
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("defBlipmapTime", "18:00").commit();
        openBlipmap(null);
        waitFor(() -> parameter() == 1);
        click(R.id.imageButtonPrevious);
        waitFor(() -> parameter() == 21);
        click(R.id.imageButtonNextB);
        waitFor(() -> ((Spinner) view(R.id.spinnerB)).getSelectedItem().equals("08:00"));
    }

    @Test
    public void aLongPressMovesThePinAndTheValueFollows() throws Exception {
        serveParameter("wstar", "wstar", 250);
        openBlipmap(null);
        PinView map = view(R.id.imageView);
        waitFor(() -> value().length() > 0 && map.hasImage());
        // Drawing once into an offscreen bitmap gives the map its first onDraw. After that the
        // view is ready and sourceToViewCoord can map points.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(map.isReady());

        // 300 and 298.5 are the middle of the 600×597 body image, in source pixels.
        PointF centre = map.sourceToViewCoord(300, 298.5f);
        long now = SystemClock.uptimeMillis();
        // A DOWN with no UP keeps the finger still on the map.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre.x, centre.y, 0));
        // The map reports a long click 600 ms after the finger went down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        // The centre of the map: longitude first.
        assertEquals(12.851, App.getmPinCoord()[0], 0.01);
        assertEquals(43.048, App.getmPinCoord()[1], 0.01);
        // The new pin falls on a cell other than row 52, column 30, so the value read there is
        // 0.0.
        assertEquals("Thermal updraft velocity: 0.0 m/s", value());
    }

    @Test
    public void infoShowsTheParametersDescription() throws Exception {
        serveParameter("wstar", "wstar", 250);
        openBlipmap(null);
        waitFor(() -> parameter() == 1);
        click(R.id.imageButtonInfo);
        // Index 1 is the position of the selected parameter, so the dialog shows that parameter's
        // entry.
        assertEquals(activity.getResources().getStringArray(R.array.blipmap_description)[1],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
