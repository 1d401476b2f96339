/*
 * Tests the wind view, a WebView page that receives the pin and the wind data through javascript
 * URLs. openWind reports the page as fully loaded, which starts the calls into the page. The tests
 * check the pin, the data for the default level and time, wrapping through the levels, storing the
 * level code with the star, and the JavaScript bridge that moves the pin.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.norretro.raspcucco.ui.wind.WindFragment;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WindTest extends AppTestBase {
    /**
     * Two records with parameter numbers 2 and 3 on a 2 by 2 grid. The page receives them
     * unchanged.
     */
    private static final String JSON = "[{\"header\":{\"parameterNumber\":2,\"nx\":2,\"ny\":2,\"lo1\":12,\"la1\":44,\"dx\":1,\"dy\":1},\"data\":[1,2,3,4]},"
            + "{\"header\":{\"parameterNumber\":3,\"nx\":2,\"ny\":2,\"lo1\":12,\"la1\":44,\"dx\":1,\"dy\":1},\"data\":[5,6,7,8]}]";

    /** Opens the wind view and reports the page loaded, as the browser would. */
    private WebView openWind() {
        storeAccount();
        launch();
        open(R.id.nav_wind);
        WebView webView = view(R.id.webView);
        assertEquals("file:///android_asset/wind/index.html", shadowOf(webView).getLastLoadedUrl());
        // A progress of 100 stands in for the page finishing its load, and that is what starts the
        // pin and data calls.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        return webView;
    }

    @Test
    public void theLoadedPageGetsThePinAndTheWindOfTheDefaultLevelAndTime() throws Exception {
        serveForecastDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-17"));
        serve(CLUB + "wind/1800-wind-surface-level-gfs-1.0.json", JSON);
        WebView webView = openWind();
        // The pin position is sent first, with latitude before longitude.
        assertEquals("javascript:updatePinPosition(43.357222,12.749444)", shadowOf(webView).getLastLoadedUrl());
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:loadData"));
        // The served JSON is passed unchanged inside loadData.
        assertEquals("javascript:loadData('" + JSON + "')", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Thursday 17 December 2026", ((TextView) view(R.id.textViewDate)).getText().toString());
        // The default time 18:00 matches the 1800 prefix of the served file.
        assertEquals("18:00", ((Spinner) view(R.id.spinnerB)).getSelectedItem());
    }

    @Test
    public void nextFromTheLastLevelWrapsAndTheStarStoresTheLevelCode() throws Exception {
        // The stored level 500hPa opens at position 3, the last level. Next wraps to position 0,
        // the surface level, and both levels are served.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("defWindName", "500hPa").commit();
        serve(CLUB + "wind/1800-wind-500hPa-level-gfs-1.0.json", JSON);
        serve(CLUB + "wind/1800-wind-surface-level-gfs-1.0.json", JSON);
        openWind();
        waitFor(() -> ((Spinner) view(R.id.spinner)).getSelectedItemPosition() == 3);
        long threads = volleyThreads();
        click(R.id.imageButtonNext);
        waitFor(() -> ((Spinner) view(R.id.spinner)).getSelectedItemPosition() == 0);
        assertEquals(threads, volleyThreads());
        // The star stores the level code of the level now shown.
        click(R.id.imageButtonStar);
        assertEquals("surface", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("defWindName", ""));
    }

    @Test
    public void aTapOnTheMapMovesThePinLongitudeFirst() {
        WebView webView = openWind();
        WindFragment.WebAppInterface bridge = (WindFragment.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // The bridge takes longitude first and stores it at index 0, with latitude at index 1.
        bridge.updatePinCoords(12.5, 43.1);
        assertEquals(12.5, App.getmPinCoord()[0], 0);
        assertEquals(43.1, App.getmPinCoord()[1], 0);
    }
}
