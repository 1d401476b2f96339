/*
 * Radar screen: a WebPageFragment fixed to the radar_url string resource that also gets a
 * RadarViewModel scoped to this fragment before the web view is built.
 */
package org.norretro.raspcucco.ui.radar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import org.norretro.raspcucco.R;
import org.norretro.raspcucco.ui.WebPageFragment;

/**
 * Shows the radar page.
 */
public class RadarFragment extends WebPageFragment {

    private RadarViewModel radarViewModel;

    /**
     * Fragments are recreated through a no-argument constructor, so the URL resource is fixed
     * here.
     */
    public RadarFragment() {
        super(R.string.radar_url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        radarViewModel = ViewModelProviders.of(this).get(RadarViewModel.class);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
