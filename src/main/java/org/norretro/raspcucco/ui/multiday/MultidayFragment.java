/*
 * Shows one downloaded map image chosen by two spinners, one for the name and one for the time,
 * and lets the user step through either list, mark the current choice in each as default, and
 * share the picture. User actions are passed to MultidayViewModel, which fetches the image. The
 * fragment then reacts only through two LiveData observers: one drives the progress bar, and one
 * carries the current "name_time" key and re-syncs both spinners, the image and the star icons.
 * Touch flags separate the user's spinner picks from selections made by code, so only a spinner
 * the user has touched starts a load.
 */
package org.norretro.raspcucco.ui.multiday;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.IOException;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

/**
 * The fragment is the shared touch and selection listener for both spinners and tells them apart
 * by view id.
 */
public class MultidayFragment extends Fragment  implements AdapterView.OnItemSelectedListener , View.OnTouchListener {

    private Spinner spinnerB;
    /**
     * Becomes true on the first touch of spinnerB; until then onItemSelected ignores selections on
     * that spinner.
     */
    private boolean userSelectSpinnerB = false;
    private Spinner spinner;
    private PhotoView imageView;
    private ImageButton bottonStar;
    private ImageButton bottonNext;
    private ImageButton bottonPrevious;

    private ImageButton bottonStarB;
    private ImageButton bottonNextB;
    private ImageButton bottonPreviousB;
    
    private ProgressBar progressBar;

    private MultidayViewModel multidayViewModel;

    /**
     * Same role as userSelectSpinnerB, but for the name spinner.
     */
    private boolean userSelectSpinner = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_multiday, container, false);
        spinner =  root.findViewById(R.id.spinner);
        bottonStar =   root.findViewById(R.id.imageButtonStar);
        bottonNext =   root.findViewById(R.id.imageButtonNext);
        bottonPrevious =   root.findViewById(R.id.imageButtonPrevious);
        imageView = root.findViewById(R.id.imageView);
        imageView.setOnPhotoTapListener(new PhotoTapListener());
        imageView.setOnMatrixChangeListener(new MatrixChangeListener());

        spinnerB =  root.findViewById(R.id.spinnerB);
        bottonStarB =   root.findViewById(R.id.imageButtonStarB);
        bottonNextB =   root.findViewById(R.id.imageButtonNextB);
        bottonPreviousB =   root.findViewById(R.id.imageButtonPreviousB);
        
        progressBar =  root.findViewById(R.id.progressBar);

        // add listeners
        spinnerB.setOnTouchListener(this);
        spinnerB.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(this);
        spinner.setOnItemSelectedListener(this);

        // load spinner components
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.Multiday_names));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The time spinner shows Multiday_times labels, while loads use Multiday_time_codes at the
        // same position, so both arrays must have the same order and length.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.Multiday_times));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerB.setAdapter(adapter);

        // The view model is scoped to this fragment, so it and its current image outlive a
        // recreated view; init only acts on its first call.
        multidayViewModel =   ViewModelProviders.of(this).get(MultidayViewModel.class);
        multidayViewModel.init(this.getActivity());

        try {
            getActivity().getAssets().open("google10.png").close();
        }catch(IOException e){

        }
        // The logo stays in place until the current-multiday observer below supplies a map image.
        imageView.setImageResource(R.mipmap.ic_logo_foreground);
            
        bottonStarB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                // The time default is stored as the 1-based spinner position in text, so the third
                // entry gives "3". It is only written when it differs, so tapping again on the
                // current default does nothing.
                String selectedItemDef = multidayViewModel.getDefaultMultidayTime();
                String selectedItem = String.valueOf(spinnerB.getSelectedItemPosition() + 1);
            
                if ( ! selectedItemDef.equals(selectedItem))
                {
                    bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    multidayViewModel.setDefaultMultidayTime(selectedItem);
                    
                    Toast.makeText(MultidayFragment.this.getActivity(), selectedItem + "\n" + MultidayFragment.this.getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        bottonStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The name default is stored as the displayed name itself, which is also the first
                // part of the current key.
                String selectedItemDef = multidayViewModel.getDefaultMultidayName();
                String selectedItem = spinner.getSelectedItem().toString();

                if (! selectedItemDef.equals(selectedItem))
                {
                    bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    multidayViewModel.setDefaultMultidayName(selectedItem);

                    Toast.makeText(MultidayFragment.this.getActivity(), selectedItem + "\n" + MultidayFragment.this.getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // The step buttons only ask the view model to load. The spinners and the image change
        // later, through the current-multiday observer.
        bottonNext.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                multidayViewModel.next();
            }
        });
        bottonPrevious.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                multidayViewModel.previous();
            }
        });
        bottonNextB.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                multidayViewModel.nextB();
            }
        });
        bottonPreviousB.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                multidayViewModel.previousB();
            }
        });

        
        // Using INVISIBLE rather than GONE keeps the layout from shifting while a load runs.
        multidayViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean status) {
                if (status) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        // Each key published by loadMultiday comes with the image for it already in the view
        // model, from the cache or a finished download. A failed download publishes nothing, so
        // the screen stays on the previous choice.
        multidayViewModel.getCurrentMultiday().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String nameTime) {
                if (! nameTime.equals("")) {
            
                    // For a key "A_3", this selects name A by its index and spinnerB position 2,
                    // because the time part counts from 1.
                    setSpinnerIndex(multidayViewModel.getIndexFromName(nameTime.split("_")[0]));
                    setSpinnerBIndex(Integer.valueOf(nameTime.split("_")[1])-1 );
                    updateMap(multidayViewModel.getDrawable());
                
                    // Each star turns yellow only when its half of the key matches the stored
                    // default.
                    if (multidayViewModel.getDefaultMultidayName().equals(nameTime.split("_")[0])) {
                        bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    } else {
                        bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                    }
                    if (multidayViewModel.getDefaultMultidayTime().equals(nameTime.split("_")[1])) {
                        bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    } else {
                        bottonStarB.setImageResource(R.mipmap.ic_star_foreground);
                    }
                }else{
                    // An empty key carries no selection, so both stars show as not default.
                    bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                    bottonStarB.setImageResource(R.mipmap.ic_star_foreground);
                }
            }
        });

        return root;
    }

    private void updateMap(Drawable drawable){
        imageView.setImageDrawable(drawable);
    }

    private void setSpinnerIndex(int index){
        // Passing false skips the selection animation.
        spinner.setSelection(index,false);
    }
    private void setSpinnerBIndex(int index){
        spinnerB.setSelection(index,false);
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.spinner:
                userSelectSpinner = true;
                break;
            case R.id.spinnerB:
                userSelectSpinnerB = true;
                break;
        }
        return false;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {
            case R.id.spinner:
                if (userSelectSpinner) {
                    String name = parent.getItemAtPosition(position).toString();
                    String multidayTime = getResources().getStringArray(R.array.Multiday_time_codes)[spinnerB.getSelectedItemPosition()];
                    multidayViewModel.loadMultiday(name,multidayTime);
                }
                break;

            case R.id.spinnerB:
                if (userSelectSpinnerB){
                    String multidayTime = getResources().getStringArray(R.array.Multiday_time_codes)[spinnerB.getSelectedItemPosition()];
                    String name = spinner.getSelectedItem().toString();
                    multidayViewModel.loadMultiday(name,multidayTime);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Shares the image currently in the PhotoView through the system chooser. When
     * App.getLocalBitmapUri returns null, nothing is sent.
     */
    public void share(){
        Uri bmpUri = App.getLocalBitmapUri(imageView);

        if (bmpUri != null) {
            // Construct a ShareIntent with link to image
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.setType("image/jpeg");
            // Launch sharing dialog for image
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }

    }

    private class PhotoTapListener implements OnPhotoTapListener{

        @Override
        public void onPhotoTap(ImageView view, float x, float y) {
        }
    }

    private class MatrixChangeListener implements OnMatrixChangedListener{

        @Override
        public void onMatrixChanged(RectF rect) {
        }
    }
}
