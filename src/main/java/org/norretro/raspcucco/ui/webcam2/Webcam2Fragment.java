/*
 * Webcam 2 screen: gives ImageFragment the ready signal, the loading flag and the drawable of a
 * Webcam2ViewModel scoped to this fragment.
 */
package org.norretro.raspcucco.ui.webcam2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import org.norretro.raspcucco.ui.ImageFragment;

/**
 * Shows the image of webcam 2.
 */
public class Webcam2Fragment extends ImageFragment {

    private Webcam2ViewModel webcam2ViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model has to exist before super.onCreateView, which calls the three getters
        // below while it registers its observers.
        webcam2ViewModel = ViewModelProviders.of(this).get(Webcam2ViewModel.class);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected LiveData<String> getImageReady() {
        // Only a change to this text matters, because ImageFragment ignores its value and reads
        // the drawable.
        return webcam2ViewModel.getText();
    }

    @Override
    protected LiveData<Boolean> getImageLoading() {
        return webcam2ViewModel.getLoading();
    }

    @Override
    protected Drawable getImage() {
        return webcam2ViewModel.getDrawable();
    }
}
