/*
 * Tests the multiday view. Opening it loads today's wind map for the first time step, with the
 * date formatted as yyyy_MM_dd, and caches that map. Previous from the first step wraps to
 * position 4. Next from position 4 returns to 0, served from the cache with no second request and
 * no new Volley threads.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MultidayTest extends AppTestBase {

    @Test
    public void loadsTodaysMapPerTimeWrapsBackAndReusesTheCache() throws Exception {
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        serve(CLUB + "multiday/1/wind700_" + today + ".png", png(50, 50));
        // Folder 5 is served for the step that Previous wraps to.
        serve(CLUB + "multiday/5/wind700_" + today + ".png", png(50, 50));
        storeAccount();
        launch();
        open(R.id.nav_multiday);
        waitFor(() -> App.getMultidayCache("Wind 700 hPa_1") != null);
        assertNotNull(((ImageView) view(R.id.imageView)).getDrawable());
        long threads = volleyThreads();

        click(R.id.imageButtonPreviousB);
        waitFor(() -> ((Spinner) view(R.id.spinnerB)).getSelectedItemPosition() == 4);

        click(R.id.imageButtonNextB);
        assertEquals(0, ((Spinner) view(R.id.spinnerB)).getSelectedItemPosition());
        // Exactly one request for folder 1 shows that the return to position 0 used the cache.
        assertEquals(1, server.getLog().stream().filter(l -> l.contains("multiday/1/")).count());
        assertEquals(threads, volleyThreads());
    }
}
