/*
 * Shows one zoomable synoptic chart, chosen by two spinners: the first picks a provider name and
 * the second picks a time step. The fragment passes user choices, arrow clicks and star clicks to
 * SynopticViewModel. It redraws only when that model's LiveData changes: the loading flag shows or
 * hides the progress bar, and each new "name_time" key updates both spinners, the image, the date
 * text and both star icons. Spinners are moved in code with their listener detached, and touch
 * flags tell real user picks apart from the selection events fired when the adapters are attached.
 */
package org.norretro.raspcucco.ui.synoptic;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

/**
 * This class manages and handles the synoptic chart
 */
public class SynopticFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnTouchListener
{
    private SynopticViewModel synopticViewModel;

    private TextView textDate;

    private Spinner spinnerB;
    private Spinner spinner;
    private ImageButton bottonStar;
    private ImageButton bottonStarB;
    private ImageButton bottonPrevious;
    private ImageButton bottonPreviousB;
    private ImageButton bottonNext;
    private ImageButton bottonNextB;
    private SubsamplingScaleImageView imageView;
    private ProgressBar progressBar;

    /**
     * Stays false until spinnerB is first touched, so onItemSelected ignores its earlier selection
     * events, such as the one fired when the adapter is set; once true it stays true.
     */
    private boolean userSelectSpinnerB = false;
    private boolean userSelectSpinner = false;
    /**
     * Zoom and centre taken from the view when the next image is in the same group; null makes the
     * view fit the new image.
     */
    private ImageViewState mImageState = null; // for smooth map transition
    /**
     * Name part of the last key shown, compared in updateMap to decide whether to keep
     * mImageState.
     */
    private String mLastGroup = null; // for smooth map transition

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_synoptic, container, false);

        spinner = root.findViewById(R.id.spinner);
        spinner.setOnTouchListener(this);
        spinner.setOnItemSelectedListener(this);
        bottonStar = root.findViewById(R.id.imageButtonStar);
        bottonNext = root.findViewById(R.id.imageButtonNext);
        bottonPrevious = root.findViewById(R.id.imageButtonPrevious);
        imageView = root.findViewById(R.id.imageView);
        // A double tap zooms to scale 3, while pinching can reach scale 5.
        imageView.setDoubleTapZoomScale(3);
        imageView.setMaxScale(5f);

        spinnerB = root.findViewById(R.id.spinnerB);
        spinnerB.setOnTouchListener(this);
        spinnerB.setOnItemSelectedListener(this);
        bottonStarB = root.findViewById(R.id.imageButtonStarB);
        bottonNextB = root.findViewById(R.id.imageButtonNextB);
        bottonPreviousB = root.findViewById(R.id.imageButtonPreviousB);

        progressBar = root.findViewById(R.id.progressBar);

        // The model is scoped to this fragment and outlives view recreation; init only acts on its
        // first call, so a rebuilt view keeps the current chart without reloading it.
        synopticViewModel = ViewModelProviders.of(this).get(SynopticViewModel.class);
        synopticViewModel.init(getActivity());

        textDate = root.findViewById(R.id.textViewDate);

        // Uses the same string array as the model's names, so an index from getIndexFromName is
        // also a valid spinner position.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.synoptic_providers));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Uses the same array as the model's time steps, so getIndexFromTime indices match this
        // spinner.
        ArrayAdapter<String> adapterB = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.meteo_office_timestep));
        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerB.setAdapter(adapterB);

        // Stores the selected time step as the default and fills the star; if it already is the
        // default, nothing happens and no toast appears.
        bottonStarB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When no default is stored, this returns the first time step in the list.
                String strCurrentTime = synopticViewModel.getDefaultSynopticTime();
                String tmstp = spinnerB.getSelectedItem().toString();

                if (!strCurrentTime.equals(tmstp))
                {
                    bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);

                    synopticViewModel.setDefaultSynopticTime(tmstp);

                    Toast.makeText(getActivity(), tmstp + "\n" + getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same as the time star, but stores the selected provider name as the default.
        bottonStar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String strCurrentName = synopticViewModel.getDefaultSynopticName();
                String name = spinner.getSelectedItem().toString();

                if (!strCurrentName.equals(name))
                {
                    bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);

                    synopticViewModel.setDefaultSynopticName(name);

                    Toast.makeText(getActivity(), name + "\n" + getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The arrows only ask the model to load the neighbouring name or time; the spinners and
        // image change later, through the currentSynoptic observer.
        bottonNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                synopticViewModel.next();
            }
        });

        bottonPrevious.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                synopticViewModel.previous();
            }
        });

        bottonNextB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                synopticViewModel.nextB();
            }
        });

        bottonPreviousB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                synopticViewModel.previousB();
            }
        });

        // Observers are bound to the view's lifecycle, so they detach when the view is destroyed
        // and a new view adds fresh ones.
        synopticViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>()
        {
            // Function triggered when synoptic image starts and finishes loading
            @Override
            public void onChanged(Boolean loading)
            {
                if (loading)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.INVISIBLE);
            }
        });

        synopticViewModel.getCurrentSynoptic().observe(getViewLifecycleOwner(), new Observer<String>()
        {
            // Function triggered when synoptic image changes
            @Override
            public void onChanged(String currentGroup)
            {
                // The key has the form "name_time", e.g. "A_12" splits into name "A" and time
                // "12"; an empty key leaves both stars plain.
                if (!currentGroup.equals(""))
                {
                    // Update spinners
                    setSpinnerIndex(synopticViewModel.getIndexFromName(currentGroup.split("_")[0]));
                    // A name or time missing from the lists maps to index 0, so the spinner falls
                    // back to the first entry.
                    setSpinnerBIndex(synopticViewModel.getIndexFromTime(currentGroup.split("_")[1]));

                    // Update image
                    updateMap(synopticViewModel.getDrawable(), currentGroup.split("_")[0]);

                    // update date
                    textDate.setText(synopticViewModel.getmSynopticDate());

                    // Set star badge
                    String strdefSynoptic = synopticViewModel.getDefaultSynopticName();
                    String strdefSynopticTime = synopticViewModel.getDefaultSynopticTime();

                    // The star is filled only while the chart on screen matches the stored
                    // default; the time star below follows the same rule.
                    if (strdefSynoptic.equals(currentGroup.split("_")[0]))
                    {
                        bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    } else
                    {
                        bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                    }

                    if (strdefSynopticTime.equals(currentGroup.split("_")[1]))
                    {
                        bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    } else
                    {
                        bottonStarB.setImageResource(R.mipmap.ic_star_foreground);
                    }
                } else
                {
                    bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                    bottonStarB.setImageResource(R.mipmap.ic_star_foreground);
                }
            }
        });

        return root;
    }

    // The bitmap is set keeping the old ImageViewState if the image group does not change
    private void updateMap(Drawable mapDrawable, String currentGroup)
    {
        // Stepping through time steps of one provider keeps the user's zoom and pan; switching
        // provider clears the state so the new map is fitted.
        if (currentGroup.equals(mLastGroup))
        {
            // Fetch current ImageViewState to re-apply for smooth transition.
            mImageState = imageView.getState();
        } else
        {
            mImageState = null;
        }

        // Set the new map.
        imageView.setImage(ImageSource.bitmap(  ((BitmapDrawable) mapDrawable).getBitmap()  ), mImageState);
        mLastGroup = currentGroup;
    }

    private void setSpinnerIndex(int i)
    {
        // The listener is detached during the move so that this selection in code never reaches
        // onItemSelected, which could start another load; false turns off the animation.
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(i, false);
        spinner.setOnItemSelectedListener(this);
    }

    private void setSpinnerBIndex(int i)
    {
        spinnerB.setOnItemSelectedListener(null);
        spinnerB.setSelection(i, false);
        spinnerB.setOnItemSelectedListener(this);
    }

    public void loadSynoptic(String synoptic, String time)
    {
        synopticViewModel.loadSynoptic(synoptic, time);
    }

    /**
     * Returns false so the spinner still handles the touch and opens its dropdown; the flag only
     * records that the user has interacted with it.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
            case R.id.spinner:
                userSelectSpinner = true;
                break;
            case R.id.spinnerB:
                userSelectSpinnerB = true;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Joins the newly picked value with the other spinner's current value, e.g. picking a name
     * while spinnerB shows "24" loads that name at step "24".
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        switch (parent.getId())
        {
            case R.id.spinner:
                if (userSelectSpinner == true)
                {
                    String tmstp = spinnerB.getSelectedItem().toString();
                    String name = parent.getItemAtPosition(position).toString();
                    loadSynoptic(name, tmstp);
                }
                break;

            case R.id.spinnerB:
                if (userSelectSpinnerB == true)
                {
                    String tmstp = parent.getItemAtPosition(position).toString();
                    String name = spinner.getSelectedItem().toString();
                    loadSynoptic(name, tmstp);
                }
                break;

            default:
                break;
        }
    }

    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Turns the current bitmap into a URI with App.getLocalBitmapUri and offers it to a chooser as
     * a JPEG stream; if no URI comes back, nothing is shown.
     */
    public void share()
    {
        Uri uri = App.getLocalBitmapUri(  ((BitmapDrawable) synopticViewModel.getDrawable()).getBitmap() );
        if (uri != null)
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }
}
