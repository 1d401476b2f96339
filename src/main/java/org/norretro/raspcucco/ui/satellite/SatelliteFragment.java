/*
 * Shows one downloaded image in a zoomable PhotoView and toggles a progress bar, driven by two
 * LiveData values from SatelliteViewModel. The view model starts the download itself. The fragment
 * treats a change to the text value only as a signal that the drawable is ready, and then pulls it
 * with getDrawable. Both observers are bound to the view lifecycle owner, so they stop when the
 * view is destroyed. share sends whatever the PhotoView currently shows to a chooser.
 */
package org.norretro.raspcucco.ui.satellite;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class SatelliteFragment extends Fragment {

    private SatelliteViewModel satelliteViewModel;
    private PhotoView imageView;
    private ProgressBar progressBar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ViewModelProviders scopes the model to this fragment, so the same instance and its
        // running download survive a rebuild of the view.
        satelliteViewModel =
                ViewModelProviders.of(this).get(SatelliteViewModel.class);

        View root = inflater.inflate(R.layout.fragment_satellite, container, false);

        imageView = root.findViewById(R.id.imageView);
        imageView.setOnPhotoTapListener(new PhotoTapListener());
        imageView.setOnMatrixChangeListener(new MatrixChangeListener());

        progressBar = root.findViewById(R.id.progressBar);

        // The string itself is ignored; any new value means getDrawable now returns the freshly
        // loaded image.
        satelliteViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

                imageView.setImageDrawable(satelliteViewModel.getDrawable());

                // Zooms to scale 3 around the focal point (250, 0), animated, each time a new
                // image arrives.
                imageView.setScale(3,250,0,true);
            }
        });

        satelliteViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {

                // Unboxing needs a non-null value; the view model only ever sets true or false.
                // INVISIBLE keeps the bar's space in the layout.
                if (aBoolean)
                {
                    //show spinner
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    //hide spinner
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        return root;
    }


    private class PhotoTapListener implements OnPhotoTapListener {


        public PhotoTapListener() {

        }

        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
        }

    }

    private class MatrixChangeListener implements OnMatrixChangedListener{



        @Override
        public void onMatrixChanged(RectF rect) {

        }
    }

    public void share(){
        // When no Uri comes back, nothing is shared.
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
