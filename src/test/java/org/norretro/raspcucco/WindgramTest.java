/*
 * Robolectric tests of the windgram screen. Each test serves PNG images at paths under FCST,
 * stores an account and launches the app. It then waits on the app's windgram cache, the spinner
 * selection or the progress bar before checking the image, the spinner and the star button.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.norretro.raspcucco.ui.windgram.WindgramFragment;
import org.robolectric.RuntimeEnvironment;

public class WindgramTest extends AppTestBase {

    /**
     * The current site name is read from the spinner's selected item, so every site check follows
     * the spinner.
     */
    private String site() {
        return ((Spinner) view(R.id.spinner)).getSelectedItem().toString();
    }

    @Test
    public void opensWithTheDefaultSiteImage() throws Exception {
        serve(FCST + "windgram.montecucco.png", png(40, 30));
        storeAccount();
        launch();
        assertTrue(shown() instanceof WindgramFragment);
        waitFor(() -> App.getWindgramCache("Monte Cucco") != null);
        ImageView image = view(R.id.imageView);
        // The value 40 is the width passed to png, so this proves the served Monte Cucco image is
        // the one displayed.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals("Monte Cucco", site());
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
    }

    @Test
    public void stepsWrapAroundAndTheStarStoresTheDefault() throws Exception {
        serve(FCST + "windgram.montecucco.png", png(40, 30));
        serve(FCST + "windgram.castelluccio.png", png(41, 30));
        storeAccount();
        launch();
        waitFor(() -> site().equals("Monte Cucco") && App.getWindgramCache("Monte Cucco") != null);
        // Volley threads are counted once the first image has loaded and counted again at the end,
        // so stepping between sites must not leave extra threads behind.
        long threads = volleyThreads();
        // Previous from Monte Cucco reaches Castelluccio, and Next from there returns to Monte
        // Cucco.
        click(R.id.imageButtonPrevious);
        waitFor(() -> site().equals("Castelluccio"));
        assertEquals(R.mipmap.ic_star_foreground, drawableRes(view(R.id.imageButtonStar)));

        // The star writes the shown site to defWindgram in the Settings preferences and turns
        // yellow. After stepping to another site it shows the plain star again.
        click(R.id.imageButtonStar);
        assertEquals("Castelluccio", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("defWindgram", ""));
        assertEquals(R.mipmap.ic_yellow_star_foreground, drawableRes(view(R.id.imageButtonStar)));

        click(R.id.imageButtonNext);
        waitFor(() -> site().equals("Monte Cucco"));
        assertEquals(R.mipmap.ic_star_foreground, drawableRes(view(R.id.imageButtonStar)));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void aMissingImageKeepsThePreviousOne() throws Exception {
        serve(FCST + "windgram.montecucco.png", png(40, 30));
        storeAccount();
        launch();
        waitFor(() -> App.getWindgramCache("Monte Cucco") != null);
        Drawable shown = ((ImageView) view(R.id.imageView)).getDrawable();
        click(R.id.imageButtonNext);
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        waitFor(() -> view(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertTrue(requested(FCST + "windgram.gubbio.png"));
        // No image is served for Gubbio, so the request fails. The drawable stays the same object
        // and the spinner shows Monte Cucco again.
        assertSame(shown, ((ImageView) view(R.id.imageView)).getDrawable());
        assertEquals("Monte Cucco", site());
    }
}
