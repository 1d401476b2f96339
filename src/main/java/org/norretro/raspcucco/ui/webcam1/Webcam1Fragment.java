/*
 * Webcam 1 screen: gives ImageFragment the ready signal, the loading flag and the drawable of a
 * Webcam1ViewModel scoped to this fragment.
 */
package org.norretro.raspcucco.ui.webcam1;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import org.norretro.raspcucco.ui.ImageFragment;

/**
 * Shows the image of webcam 1.
 */
public class Webcam1Fragment extends ImageFragment {

    private Webcam1ViewModel webcam1ViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model has to exist before super.onCreateView, which calls the three getters
        // below while it registers its observers.
        webcam1ViewModel = ViewModelProviders.of(this).get(Webcam1ViewModel.class);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected LiveData<String> getImageReady() {
        // Only a change to this text matters, because ImageFragment ignores its value and reads
        // the drawable.
        return webcam1ViewModel.getText();
    }

    @Override
    protected LiveData<Boolean> getImageLoading() {
        return webcam1ViewModel.getLoading();
    }

    @Override
    protected Drawable getImage() {
        return webcam1ViewModel.getDrawable();
    }
}
