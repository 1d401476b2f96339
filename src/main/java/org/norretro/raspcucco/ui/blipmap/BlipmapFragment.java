/*
 * Shows a forecast map for one chosen parameter and time, drawn over a base map image, and prints
 * the data value under a movable pin. Two spinners choose the parameter and the time, and the
 * star, next and previous buttons pass those choices to BlipmapViewModel. LiveData observers on
 * the view model update the UI. The current-blipmap string, shaped "code_time", moves the spinners
 * back in step, redraws the map and refreshes both stars. Touch, long click and zoom callbacks
 * write the pin position and the view state into App, so each redraw keeps them.
 */
package org.norretro.raspcucco.ui.blipmap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;
import org.norretro.raspcucco.libs.PinView;

/**
 * The fragment is itself the listener for spinner selection, touch, long click and zoom/pan
 * changes, so each callback switches on the view id to tell its sources apart.
 */
public class BlipmapFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnTouchListener,
        View.OnLongClickListener, SubsamplingScaleImageView.OnStateChangedListener {

    private BlipmapViewModel blipmapViewModel;

    private TextView textDate;
    private TextView textValue;
    private Spinner spinner;
    private Spinner spinnerB;

    private PinView imageView;

    private ImageButton bottonStar;
    private ImageButton bottonNext;
    private ImageButton bottonPrevious;
    private ImageButton bottonStarB;
    private ImageButton bottonNextB;
    private ImageButton bottonPreviousB;
    private ImageButton buttonInfo;
    private ImageButton buttonTime;

    private ImageView imageViewLegend;

    /**
     * Holds the parameter code of the map most recently drawn by updateMap.
     */
    private String mLastGroup=null;

    private ProgressBar progressBar;

    /**
     * Source-image coordinate of the latest touch on the map; a long press makes it the pin.
     */
    private PointF mTempViewCoord;
    /**
     * Pin position in source-image coordinates, used to sample the data value and to draw the pin.
     */
    private PointF mPinCoord;
    /**
     * These flags are set true by a touch on the spinner and false just before a programmatic
     * selection, so onItemSelected loads a map only for a choice the user made.
     */
    private boolean userSelectSpinnerB = false;
    private boolean userSelectSpinner = false;
    private Drawable drwGoogle;
    private Drawable drwStar;
    /**
     * Time labels shared by spinnerB and the current-time button; which array is used depends on
     * the time-zone check in onCreateView.
     */
    private String[] mTimesArray = null;


    /**
     * Binds the views and wires the listeners, the adapters and the observers. It configures the
     * view model before it converts the stored pin, and returns the inflated root.
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_blipmap, container, false);
        textDate = root.findViewById(R.id.textViewDate);
        spinner = root.findViewById(R.id.spinner);
        bottonStar=root.findViewById(R.id.imageButtonStar);
        bottonNext=root.findViewById(R.id.imageButtonNext);
        bottonPrevious=root.findViewById(R.id.imageButtonPrevious);
        imageView = root.findViewById(R.id.imageView);
        imageView.setDoubleTapZoomScale(5);
        imageView.setMaxScale(30);
        textValue = root.findViewById(R.id.textViewValue);
        imageView.setOnTouchListener(this);
        imageView.setOnLongClickListener(this);
        imageView.setOnStateChangedListener(this);
        imageViewLegend = root.findViewById(R.id.imageViewLegend);
        spinnerB=root.findViewById(R.id.spinnerB);
        bottonStarB=root.findViewById(R.id.imageButtonStarB);
        bottonNextB=root.findViewById(R.id.imageButtonNextB);
        bottonPreviousB=root.findViewById(R.id.imageButtonPreviousB);

        buttonInfo=root.findViewById(R.id.imageButtonInfo);
        buttonTime=root.findViewById(R.id.imageButtonTime);

        progressBar=root.findViewById(R.id.progressBar);

        // Each spinner gets a touch listener as well as a selection listener, so onTouch can mark
        // a selection as user-made before onItemSelected runs.
        spinnerB.setOnTouchListener(this);
        spinnerB.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(this);
        spinner.setOnItemSelectedListener(this);


        mTimesArray = getResources().getStringArray(R.array.blipmap_times);

        // The offset is in milliseconds and is divided by 3600000 in integer arithmetic. For
        // example, 3600000 gives 1 and picks the winter list, while 7200000 gives 2 and keeps the
        // default list. Only a whole one-hour offset switches the list.
        TimeZone tz = TimeZone.getDefault();
        long now = new Date().getTime();
        int offset = tz.getOffset(now);
        if ((offset / 3600000) == 1){ // if winter time
            mTimesArray = getResources().getStringArray(R.array.blipmap_times_winter);
        }

        ArrayAdapter<String> adapterT = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, mTimesArray);
        adapterT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerB.setAdapter(adapterT);

        // Parameter adapter in which disabled positions act as group headers: the list cannot
        // select them, and they are drawn differently in the drop-down.
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.blipmap_names)){
            @Override
            public boolean isEnabled(int position) {
                return !blipmapViewModel.isDisabledParametersIndex(position);

            }
            @Override
            public View getDropDownView(int position, View convertView,ViewGroup parent) {

                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;

                // Header rows get the group colour, an arrow prefix, centred text and a wider left
                // padding to set them apart from the selectable rows.
                if((blipmapViewModel.isDisabledParametersIndex(position))) {
                    mTextView.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorGroup));
                    mTextView.setText("\u25BA  "+mTextView.getText());
                    mTextView.setPadding(100,0,20,0);
                    mTextView.setGravity(Gravity.CENTER);
                }else {
                    mTextView.setPadding(20,0,20,0);
                    // The current parameter is the part of "code_time" before the underscore. The
                    // matching row is drawn in the accent colour and all other selectable rows in
                    // the foreground colour.
                    String selectedCode = blipmapViewModel.getCurrentBlipmap().getValue().split("_")[0];
                    if (blipmapViewModel.getIndexFromCode(selectedCode) == position) {
                        // Set the item text color
                        mTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));

                    } else {
                        mTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorForeground));
                    }
                }
                return mView;
            }
        };
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(myAdapter);

        blipmapViewModel= ViewModelProviders.of(this).get(BlipmapViewModel.class);
        // Corners, image size and data size are all set before the first conversion of the stored
        // pin on the following lines.
        blipmapViewModel.setCorners(11.9927368,43.670639,13.7086792,42.4257507);

        blipmapViewModel.setBlipmapSize(600,597);
        blipmapViewModel.setDataSize(70,70);

        // Both fields start out pointing at the same PointF. Later code replaces them with new
        // objects and does not change this one, so sharing it does no harm.
        mTempViewCoord=mPinCoord= blipmapViewModel.getScreenPointFromLatLon(App.getmPinCoord()[0], App.getmPinCoord()[1]);

        blipmapViewModel.init(getActivity());

        // The base map asset is read once and reused as the bottom layer of every map drawn by
        // updateMap. On IOException, drwGoogle stays null.
        try {
            InputStream ims = getActivity().getAssets().open("google10.png");
            drwGoogle = Drawable.createFromStream(ims, null);
            ims.close();
        }
        catch (IOException ex) {
        }

        // Sets the selected time as the default only when it differs from the stored one. Pressing
        // the star again for the current default does nothing, so this never clears a default.
        bottonStarB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String defaultCode = blipmapViewModel.getDefaultBlipmapTime();
                String selectedCode = spinnerB.getSelectedItem().toString();
                if(!defaultCode.equals(selectedCode)){
                    bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    blipmapViewModel.setDefaultBlipmapTime(selectedCode);
                    Toast.makeText(getActivity(), selectedCode+"\n"+getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Same as the time star, for the parameter: the code comes from the spinner position, not
        // from the displayed label.
        bottonStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String defaultCode = blipmapViewModel.getDefaultBlipmapCode();
                String selectedCode = blipmapViewModel.getParamCode(spinner.getSelectedItemPosition());
                if(!defaultCode.equals(selectedCode)){
                    bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    blipmapViewModel.setDefaultBlipmapCode(selectedCode);
                    Toast.makeText(getActivity(), selectedCode+"\n"+getActivity().getResources().getString(R.string.str_set_as_default), Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blipmapViewModel.next();
            }
        });


        bottonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blipmapViewModel.previous();
            }
        });

        bottonNextB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blipmapViewModel.nextB();
            }
        });

        bottonPreviousB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blipmapViewModel.previousB();
            }
        });

        // The description array is indexed with the same position as the names array, so both
        // resource arrays must list the parameters in the same order.
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index=spinner.getSelectedItemPosition();
                String title=spinner.getSelectedItem().toString();
                String message=getActivity().getResources().getStringArray(R.array.blipmap_description)[index];

                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        buttonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative index means no entry in mTimesArray matches the current time, so a
                // toast is shown instead of a load. Otherwise the current parameter is loaded at
                // that time.
                int timeIndex = App.findCurrentTimeIndex(mTimesArray);

                if(timeIndex>=0) {
                    String paramCode = blipmapViewModel.getCurrentParamCode();
                    String time = mTimesArray[timeIndex];
                    blipmapViewModel.loadBlipmap(paramCode, time);
                }else
                {
                    Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.str_not_data_now), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shows the progress bar while the view model reports a load in progress. INVISIBLE keeps
        // its layout space.
        blipmapViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                if(loading) {
                    progressBar.setVisibility(View.VISIBLE);}else{
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Once data is loaded, the value under the pin is recomputed; otherwise the value text is
        // cleared.
        blipmapViewModel.getDataLoaded().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if(loaded) {
                    updateValue();
                }else
                    clearValue();
            }
        });

        blipmapViewModel.getCurrentLegend().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String newLegend) {
                imageViewLegend.setImageDrawable(blipmapViewModel.getDrawableLegend());
            }
        });

        // Redraws after each new map. An empty string means no map, and both stars are reset to
        // unfilled.
        blipmapViewModel.getCurrentBlipmap().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String newBlip) {
                 if (!newBlip.equals("")){

                    // These go through setSpinnerIndex/setSpinnerBIndex, which clear the user
                    // flags first. As a result the resulting selection events do not call
                    // loadBlipmap again, which would trigger this observer once more.
                    setSpinnerIndex(blipmapViewModel.getIndexFromCode(newBlip.split("_")[0]));
                    setSpinnerBIndex(blipmapViewModel.getIndexFromTime((newBlip.split("_")[1])));

                    updateMap(blipmapViewModel.getDrawable(), newBlip.split("_")[0]);
                     textDate.setText(blipmapViewModel.getmBlipmapDate());

                     String defaultCode=blipmapViewModel.getDefaultBlipmapCode();

                     // A filled star means the shown parameter or time equals the saved default,
                     // and both are compared against the split "code_time" value.
                     if(defaultCode.equals(newBlip.split("_")[0])){
                         bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                     }else
                         bottonStar.setImageResource(R.mipmap.ic_star_foreground);

                     String defaultTime=blipmapViewModel.getDefaultBlipmapTime();

                     if(defaultTime.equals(newBlip.split("_")[1])){
                         bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                     }else
                         bottonStarB.setImageResource(R.mipmap.ic_star_foreground);

                 }else {
                     bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                     bottonStarB.setImageResource(R.mipmap.ic_star_foreground);
                 }

            }
        });

        return root;
    }

    /**
     * Flattens the base map and the forecast layer into one bitmap, then hands it to the zoomable
     * view with the saved view state, so zoom and pan survive each change of map.
     */
    private void updateMap(Drawable drwBlipmap, String mCurrentCode) {
        // Alpha 95 out of 255 leaves the forecast layer mostly transparent, so the base map shows
        // through.
        drwBlipmap.setAlpha(95);
        // LayerDrawable draws in array order, so the base map comes first and the forecast sits on
        // top.
        final Drawable[] arrayDrawable = new Drawable[]{drwGoogle, drwBlipmap };
        LayerDrawable mapBlipmap = new LayerDrawable(arrayDrawable);

        // The bitmap takes the forecast drawable's intrinsic size, and the base map is stretched
        // to the same bounds, so the pin coordinates refer to forecast pixels.
        final Bitmap bitmap = Bitmap.createBitmap(drwBlipmap.getIntrinsicWidth(), drwBlipmap.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // DENSITY_NONE stops the canvas from applying display-density scaling, so the drawing maps
        // one to one onto the bitmap pixels.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        mapBlipmap.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mapBlipmap.draw(canvas);

        ImageViewState state = App.getBlipmapViewState();


        imageView.setImage(ImageSource.bitmap(bitmap),state);

        mLastGroup = mCurrentCode;
    }

    /**
     * The flag must be cleared before setSelection, because the selection callback reads it;
     * passing false skips the selection animation.
     */
    private void setSpinnerIndex(int index){
        userSelectSpinner=false;
        spinner.setSelection(index,false);
    }

    private void setSpinnerBIndex(int index){
        userSelectSpinnerB=false;
        spinnerB.setSelection(index,false);
    }

    /**
     * Samples the data at the pin and draws the pin. When App has a last known location, it also
     * draws a second pin there, then formats the value with its name and unit.
     */
    private void updateValue() {
        double val=blipmapViewModel.getBlipmapData(mPinCoord.x,mPinCoord.y);
        imageView.setPinBitmap(mPinCoord);
        if(App.getLastLocation()!=null){
            PointF myPosCoord= blipmapViewModel.getScreenPointFromLatLon(App.getLastLocation().getLongitude(), App.getLastLocation().getLatitude());
            imageView.setPinPosBitmap(myPosCoord);
        }
        // -9999.0 is the value treated as "no data" here, and it clears the text instead of
        // showing a number.
        if(val!=-9999.0) {
            String param = blipmapViewModel.getCurrentParamCode();
            int index=blipmapViewModel.getIndexFromCode(param);
            String paramName = blipmapViewModel.getParamName(index);
            String paramUm = blipmapViewModel.getParamUm(index);


            // For example, a wind of 5 m/s becomes 5 × 3.6 = 18.0 km/h.
            if(param.equals("sfcwind") || param.equals("blwind") || param.equals("bltopwind"))
                val = val * 3.6;            // da m/s a Km/h

            // For example, 150 cm/s becomes 150 / 100 = 1.5 m/s.
            if(param.equals("wblmaxmin") ||param.equals("wstar") ||param.equals("wstarbsratio"))
                val = val / 100;            // da cm/s a m/s

            // %.1f rounds to one decimal using the default locale, and the number is wrapped in
            // strong tags so Html.fromHtml renders it bold.
            textValue.setText(Html.fromHtml(paramName + ": <strong>" + String.format("%.1f", val) + " </strong>" + paramUm));
        }else
            clearValue();
    }

    private void clearValue() {
        textValue.setText("");
    }

    /**
     * Relies on onTouch having already recorded the press position in mTempViewCoord. The pin
     * moves to that point, its lat/lon goes into App so later fragments reuse it, and the value is
     * refreshed. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.imageView:
                    mPinCoord=mTempViewCoord;
                    PointF mapCoord = blipmapViewModel.getLatLonFromScreen(mPinCoord.x,mPinCoord.y);

                    App.setmPinCoords(mapCoord.x,mapCoord.y);

                    updateValue();

                break;
        }
        return false;
    }

    /**
     * Stores the touch position in source-image coordinates only once the image is ready. A touch
     * on a spinner marks its next selection as user-made. Returning false lets the views still
     * handle pan, zoom, long click and opening the spinner.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.imageView:
                if (imageView.isReady()) {
                    mTempViewCoord=imageView.viewToSourceCoord(event.getX(), event.getY());
                }
                break;

            case R.id.spinner:
                userSelectSpinner=true;
                break;

            case R.id.spinnerB:
                userSelectSpinnerB=true;
                break;


        }
        return false;
    }

    /**
     * A user pick on the parameter spinner loads it with the time currently in spinnerB. A user
     * pick on the time spinner loads the current parameter at that time. Programmatic selections
     * are ignored through the flags.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int position,
                               long arg3) {
        String paramCode="";


        switch (parent.getId()) {

            case R.id.spinner:
                if(userSelectSpinner) {
                    paramCode = blipmapViewModel.getParamCode(position);
                    String time = spinnerB.getSelectedItem().toString();
                    blipmapViewModel.loadBlipmap(paramCode, time);
                }
                break;
            case R.id.spinnerB:
                if(userSelectSpinnerB) {
                    String time = parent.getItemAtPosition(position).toString();
                    paramCode = blipmapViewModel.getCurrentParamCode();
                    blipmapViewModel.loadBlipmap(paramCode, time);
                }
                break;

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Shares the current forecast drawable as an image stream through a chooser. It casts the
     * drawable to BitmapDrawable, and it does nothing when App returns no URI.
     */
    public void share(){


        Uri uri = App.getLocalBitmapUri(((BitmapDrawable) blipmapViewModel.getDrawable()).getBitmap());
        if(uri!=null){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpeg");
            startActivity(Intent.createChooser(intent , "Share"));
        }
    }

    /**
     * Each zoom or pan change saves the view state into App, which updateMap reapplies on the next
     * redraw.
     */
    @Override
    public void onScaleChanged(float newScale, int origin) {
        App.setBlipmapViewState(imageView.getState());
    }

    @Override
    public void onCenterChanged(PointF newCenter, int origin) {
        App.setBlipmapViewState(imageView.getState());
    }

}
