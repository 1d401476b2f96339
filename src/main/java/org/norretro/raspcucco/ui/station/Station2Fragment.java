package org.norretro.raspcucco.ui.station;

import org.norretro.raspcucco.R;
import org.norretro.raspcucco.ui.WebPageFragment;

/**
 * Shows the page of the top weather station.
 */
public class Station2Fragment extends WebPageFragment {

    public Station2Fragment() {
        super(R.string.station2_url);
    }
}
