/*
 * Base for screens that show one image a view model downloads. It inflates the satellite layout
 * and observes two LiveData values the subclass supplies: a ready signal whose string is ignored,
 * which makes the view pull the current drawable from getImage(), and a loading flag that shows or
 * hides the progress bar. The abstract getters are called inside onCreateView, so a subclass must
 * have its view model in place before it calls super. share() sends what the image view shows as a
 * JPEG stream through the system chooser.
 */
package org.norretro.raspcucco.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.github.chrisbanes.photoview.PhotoView;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

/**
 * Shows one downloaded image as SatelliteFragment does: a zoomable PhotoView and a progress bar
 * while loading. Subclasses hand in their view model's signal that the image is ready, its loading
 * flag and its image.
 */
public abstract class ImageFragment extends Fragment {

    private PhotoView imageView;
    private ProgressBar progressBar;

    protected abstract LiveData<String> getImageReady();

    protected abstract LiveData<Boolean> getImageLoading();

    protected abstract Drawable getImage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_satellite, container, false);
        imageView = root.findViewById(R.id.imageView);
        progressBar = root.findViewById(R.id.progressBar);

        // The observers are bound to the view's lifecycle, so they are dropped with the view and
        // added again when it is rebuilt. LiveData hands a new observer its current value, so an
        // image that has already arrived is shown at once.
        getImageReady().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                imageView.setImageDrawable(getImage());
            }
        });

        getImageLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean loading) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return root;
    }

    public void share() {
        Uri bmpUri = App.getLocalBitmapUri(imageView);
        if (bmpUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }
}
