/*
 * Shows one windgram image picked from a spinner, with buttons to step to the next or previous
 * entry and to mark the shown entry as the default. Each user action goes to a WindgramViewModel,
 * which loads the image and then publishes its name. The fragment observes that name and a loading
 * flag, and redraws the spinner, image, star and progress bar from them. A spinner selection
 * starts a new load only after the spinner has been touched, which the userSelectSpinner flag
 * records. share sends the currently shown image through the system chooser.
 */
package org.norretro.raspcucco.ui.windgram;

import android.content.Intent;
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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class WindgramFragment extends Fragment implements
        AdapterView.OnItemSelectedListener, View.OnTouchListener {

    private WindgramViewModel  windgramViewModel;
    private ImageButton         bottonStar;
    private ImageButton         bottonNext;
    private ImageButton         bottonPrevious;
    private Spinner             spinner;
    private ImageView           imageView;
    private ProgressBar         progressBar;
    /**
     * A touch on the spinner sets this and setSpinnerIndex clears it. onItemSelected loads only
     * while it is true, so selections the spinner reports without a touch do not start a load.
     */
    private boolean             userSelectSpinner = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_windgram, container, false);

        imageView = root.findViewById(R.id.imageView);
        spinner = root.findViewById(R.id.spinner);
        bottonStar = root.findViewById(R.id.imageButtonStar);
        bottonNext = root.findViewById(R.id.imageButtonNext);
        bottonPrevious = root.findViewById(R.id.imageButtonPrevious);
        progressBar = root.findViewById(R.id.progressBar);

        // Scoped to this fragment, so the ViewModel and its loaded state outlive configuration
        // changes such as rotation.
        windgramViewModel = ViewModelProviders.of(this).get(WindgramViewModel.class);

        imageView.setImageResource(R.mipmap.ic_logo_foreground);
        // The touch listener raises userSelectSpinner before the selection callback that follows a
        // user pick.
        spinner.setOnTouchListener(this);
        spinner.setOnItemSelectedListener(this);
        // Built from windgram_names, the same array the ViewModel indexes, so a spinner position
        // equals the ViewModel's name index.
        final ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.windgram_names));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Must run before the other ViewModel calls, which need its preferences and arrays. Only
        // the first call on this ViewModel loads the last shown or default windgram.
        windgramViewModel.init(getActivity());

        // Set the default windgram
        bottonStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String def = windgramViewModel.getDefaultWindgramName();
                String str = spinner.getSelectedItem().toString();
                // Only a change is saved. Tapping the star while the default is already shown does
                // nothing, so the star is only ever turned on from here.
                if (!def.equals(str)) {
                    bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    windgramViewModel.setDefaultWindgramName(str);
                    Toast.makeText(getActivity(), str + "\n"
                            + getActivity().getResources().getString(R.string.str_set_as_default),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windgramViewModel.next();
            }
        });

        bottonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windgramViewModel.previous();
            }
        });

        windgramViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the image
                // does not shift when loading toggles.
                if (loading)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.INVISIBLE);
            }
        });


        windgramViewModel.getCurrentWindgram().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String value) {
                // An empty name only resets the star. Any other name has already had its drawable
                // stored by the ViewModel before being published.
                if (!value.equals("")) {
                    int idx = windgramViewModel.getIndexFromName(value);
                    // Do not intercept events
                    setSpinnerIndex(idx);
                    // Set the image
                    imageView.setImageDrawable(windgramViewModel.getDrawable());
                    // Set the star get from shared prefs
                    if (windgramViewModel.getDefaultWindgramName().equals(value))
                        bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    else
                        bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                }
                else {
                    bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                }
            }
        });

        return root;
    }

    /**
     * The listener is detached around setSelection, and the touch flag cleared, so that showing
     * the loaded windgram does not call loadWindgram again for the same name.
     */
    private void setSpinnerIndex(int idx) {
        userSelectSpinner = false;
        spinner.setOnItemSelectedListener(null);
        // Passing false selects the row without animating.
        spinner.setSelection(idx, false);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spinner) {
            if (userSelectSpinner) {
                // Selection changed from an user activity.
                String name = parent.getItemAtPosition(position).toString();
                // The spinner is set again from the observed name once the image is shown.
                windgramViewModel.loadWindgram(name);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.spinner) {
            userSelectSpinner = true;
        }
        // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown.
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Does nothing when no URI comes back for the image view. Otherwise the URI is offered as a
     * JPEG stream to the app chosen in the share chooser.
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
