/*
 * Lets the user browse sounding images by place and by time. One spinner lists sounding names and
 * a second lists times, each with next, previous and star buttons. Every user action goes to
 * SoundingViewModel, which loads the image and publishes a name_time key. The observer on that key
 * then moves both spinners, shows the image and date, and colours the stars from the saved
 * defaults. Spinner picks reach onItemSelected only after that observer has attached the listener,
 * because onCreateView never attaches it.
 */
package org.norretro.raspcucco.ui.sounding;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.Date;
import java.util.TimeZone;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class SoundingFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private SoundingViewModel soundingViewModel;
    private PhotoView imageView;
    private Spinner spinner;
    private Spinner spinnerB;
    private String[] mTimesArray=null;
    private ImageButton bottonStar;
    private ImageButton bottonStarB;
    private ImageButton bottonNext;
    private ImageButton bottonNextB;
    private ImageButton bottonPrevious;
    private ImageButton bottonPreviousB;
    private ImageButton bottonTime;
    private ProgressBar progressBar;
    private TextView textDate;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_sounding, container, false);

        textDate = root.findViewById(R.id.textViewDate);
        spinner = root.findViewById(R.id.spinner);
        bottonStar=root.findViewById(R.id.imageButtonStar);
        bottonNext=root.findViewById(R.id.imageButtonNext);
        bottonPrevious=root.findViewById(R.id.imageButtonPrevious);
        bottonTime=root.findViewById(R.id.imageButtonTime);
        imageView = root.findViewById(R.id.imageView);
        imageView.setOnPhotoTapListener(new SoundingFragment.PhotoTapListener());
        imageView.setOnMatrixChangeListener(new SoundingFragment.MatrixChangeListener());
        spinnerB = root.findViewById(R.id.spinnerB);
        bottonStarB=root.findViewById(R.id.imageButtonStarB);
        bottonNextB=root.findViewById(R.id.imageButtonNextB);
        bottonPreviousB=root.findViewById(R.id.imageButtonPreviousB);
        progressBar = root.findViewById(R.id.progressBar);

        // init acts only on its first call for this view model, so returning to the fragment
        // reuses the loaded state instead of loading again.
        soundingViewModel = ViewModelProviders.of(this).get(SoundingViewModel.class);
        soundingViewModel.init(this.getActivity());

        // The names spinner uses the same sounding_names array as the view model, so indices from
        // getIndexFromName map straight onto spinner positions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.sounding_names));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        mTimesArray = getResources().getStringArray(R.array.sounding_times);
        // Whole hours of the current UTC offset, by integer division. For example, 3,600,000 ms
        // gives 1 and selects the winter list, 7,200,000 ms gives 2 and keeps sounding_times, and
        // a 5.5-hour offset truncates to 5. The view model applies the same rule, so its time
        // indices match this spinner.
        int offsetHours = TimeZone.getDefault().getOffset(new Date().getTime()) / (3600*1000);
        if (offsetHours==1)
        {
            mTimesArray = getResources().getStringArray(R.array.sounding_times_winter);
        }

        ArrayAdapter<String> times_adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, mTimesArray);
        times_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerB.setAdapter(times_adapter);

        // A placeholder until the first sounding is published.
        imageView.setImageResource(R.mipmap.ic_logo_foreground);

        bottonStarB.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the selected time as the default only when it differs from the stored one,
                // turning the star yellow and confirming with a toast. Pressing it while the
                // current default is selected does nothing.
                String defTime = soundingViewModel.getDefaultSoundingTime();

                String soundingTime = spinnerB.getSelectedItem().toString();
                if (!defTime.equals(soundingTime)) {
                    bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    soundingViewModel.setDefaultSoundingTime(soundingTime);
                    Toast.makeText(getActivity(), soundingTime + "\n" + getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottonStar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rule for the sounding name, stored through setDefaultSoundingName.
                String defSounding = soundingViewModel.getDefaultSoundingName();

                String soundingName = spinner.getSelectedItem().toString();
                if (!defSounding.equals(soundingName)) {
                    bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    soundingViewModel.setDefaultSoundingName(soundingName);
                    Toast.makeText(getActivity(), soundingName + "\n" + getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottonNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //cambio sondaggio
                soundingViewModel.next();
            }
        });

        bottonPrevious.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //cambio sounding
                soundingViewModel.previous();
            }
        });

        bottonNextB.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //cambio sounding
                soundingViewModel.nextB();
            }
        });

        bottonPreviousB.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //cambio sounding
                soundingViewModel.previousB();
            }
        });

        bottonTime.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A negative index is handled as no time available now, and only a toast is shown.
                int index_active_time = App.findCurrentTimeIndex(mTimesArray);
                if (index_active_time>=0)
                {
                    //sounding corrente
                    String selectedSounding = spinner.getSelectedItem().toString();
                    //current time tra quelli disponibili
                    String selectedSoundingTime = mTimesArray[index_active_time];
                    //carico il sounding corrispondente
                    soundingViewModel.loadSounding(selectedSounding, selectedSoundingTime);
                }
                else
                {
                    //nessun dato disponibile per il current time
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.str_not_data_now), Toast.LENGTH_SHORT).show();
                }
            }
        });

        soundingViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {

                // INVISIBLE rather than GONE, so hiding the bar does not shift the layout.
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

        // The key has the form name_time; for example, a name N and the time 12:00 give N_12:00.
        // split("_") index 0 is therefore the name and index 1 the time, so names and times must
        // not contain an underscore.
        soundingViewModel.getCurrentSounding().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

                // On an empty key the image and spinners stay as they are, and both stars go
                // plain.
                if (!s.equals(""))
                {
                    //selziono lo spinner con il nome del sounding
                    setSpinnerIndex(soundingViewModel.getIndexFromName(s.split("_")[0]));
                    //selziono lo spinner con l'orario del sounding
                    setSpinnerBIndex(soundingViewModel.getIndexFromTime(s.split("_")[1]));
                    // The drawable already matches this key, because the view model sets mDrawable
                    // before it publishes the key.
                    updateMap(soundingViewModel.getDrawable());

                    textDate.setText(soundingViewModel.getmSoundingDate());

                    // Each star is yellow only while the shown name or time equals its saved
                    // default, so it turns plain again when the user browses away.
                    if (soundingViewModel.getDefaultSoundingName().equals(s.split("_")[0]))
                        bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    else
                        bottonStar.setImageResource(R.mipmap.ic_star_foreground);

                    if (soundingViewModel.getDefaultSoundingTime().equals(s.split("_")[1]))
                        bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    else
                        bottonStarB.setImageResource(R.mipmap.ic_star_foreground);
                }
                else
                {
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

    private void setSpinnerIndex(int index)
    {
        // Detaching the listener around setSelection stops the selection reported by the view
        // model from reaching onItemSelected and calling loadSounding again for the same key.
        // Re-attaching it here is also the first point at which user picks are handled.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(index,false);
        spinner.setOnItemSelectedListener(this);
    }

    private void setSpinnerBIndex(int index)
    {
        spinnerB.setOnItemSelectedListener(null);
        spinnerB.setSelection(index,false);
        spinnerB.setOnItemSelectedListener(this);
    }

    /**
     * A change in either spinner reloads using the new value from that spinner and the current
     * selection of the other one.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        switch (parent.getId()) {
            case R.id.spinner:
                //chambia il primo spinner
                String selectedSounding = parent.getItemAtPosition(position).toString();
                String selectedSoundingTime = spinnerB.getSelectedItem().toString();
                soundingViewModel.loadSounding(selectedSounding,selectedSoundingTime);
                break;

            case R.id.spinnerB:
                //cambia il secondo spinner
                selectedSoundingTime = parent.getItemAtPosition(position).toString();
                selectedSounding = spinner.getSelectedItem().toString();
                soundingViewModel.loadSounding(selectedSounding,selectedSoundingTime);
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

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

    /**
     * Shares whatever the PhotoView holds, which is still the placeholder logo before any sounding
     * has loaded.
     */
    public void share(){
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
