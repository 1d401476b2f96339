package org.norretro.raspcucco.ui.station;

import org.norretro.raspcucco.R;
import org.norretro.raspcucco.ui.WebPageFragment;

/**
 * Shows the page of the antenne weather station.
 */
public class Station1Fragment extends WebPageFragment {

    public Station1Fragment() {
        super(R.string.station1_url);
    }
}
