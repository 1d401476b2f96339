package org.norretro.raspcucco.ui.station;

import org.norretro.raspcucco.R;
import org.norretro.raspcucco.ui.WebPageFragment;

/**
 * Shows the page of the para weather station.
 */
public class Station3Fragment extends WebPageFragment {

    public Station3Fragment() {
        super(R.string.station3_url);
    }
}
