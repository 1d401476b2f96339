package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.norretro.raspcucco.ui.windgram.WindgramFragment;

public class WindgramTest extends AppTestBase {

    @Test
    public void opensWithTheDefaultSiteImage() throws Exception {
        serve(FCST + "windgram.montecucco.png", png(40, 30));
        storeAccount();
        launch();
        assertTrue(shown() instanceof WindgramFragment);
        waitFor(() -> App.getWindgramCache("Monte Cucco") != null);
        ImageView image = view(R.id.imageView);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals("Monte Cucco", ((Spinner) view(R.id.spinner)).getSelectedItem());
        assertTrue(requested(FCST + "windgram.montecucco.png"));
    }
}
