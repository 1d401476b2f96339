/*
 * An empty ViewModel: it has no fields, and its constructor does nothing.
 */
package org.norretro.raspcucco.ui.radar;

import androidx.lifecycle.ViewModel;

public class RadarViewModel extends ViewModel {

    public RadarViewModel() {
    }
}
