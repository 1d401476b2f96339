/*
 * Shows a wind map in a WebView loaded from a bundled HTML page, with two spinners and arrow
 * buttons that choose a level code and a time slot. User actions call WindViewModel.loadWind or
 * its next/previous helpers. The view model publishes a "name_time" key through getCurrentWind(),
 * and the observer here uses that key to move the spinners, update the date text and star icons,
 * and pass the JSON data to the page's loadData script. The page may call back through the
 * "Android" interface to show toasts and store pin coordinates. The view model is initialised only
 * after the page has finished loading, so data is never pushed into a page whose scripts are not
 * ready.
 */
package org.norretro.raspcucco.ui.wind;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class WindFragment extends Fragment  implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void updatePinCoords(final double longitude, final double latitude) {
            App.setmPinCoords(longitude, latitude);

        }
    }
    private WindViewModel windViewModel;
    private TextView textDate;
    private Spinner spinner, spinnerB;
    private ImageButton bottonStar, bottonNext, bottonPrevious, bottonTime, bottonStarB, bottonNextB, bottonPreviousB;
    private String mLastGroup = null;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Level codes from R.array.wind_level_codes, read by spinner position; the spinner shows
     * R.array.wind_levels, so both arrays must list the same levels in the same order.
     */
    private TypedArray windLevels;
    /**
     * Set on touch and checked in onItemSelected, so that selection changes made in code by
     * setSpinnerIndex/setSpinnerBIndex do not start another load.
     */
    private boolean userSelectSpinner=false, userSelectSpinnerB=false;
    /**
     * Time slots shown in spinnerB; the view model picks its list with the same time-zone test, so
     * indexes and strings match between the two.
     */
    private String[] mTimesArray = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        windLevels = getResources().obtainTypedArray(R.array.wind_level_codes);
        View v = inflater.inflate(R.layout.fragment_wind, container, false);

        windViewModel = ViewModelProviders.of(this).get(WindViewModel.class);

        textDate = v.findViewById(R.id.textViewDate);

        spinnerB = v.findViewById(R.id.spinnerB);
        bottonStarB = v.findViewById(R.id.imageButtonStarB);
        bottonNextB = v.findViewById(R.id.imageButtonNextB);
        bottonPreviousB = v.findViewById(R.id.imageButtonPreviousB);

        progressBar = v.findViewById(R.id.progressBar);

        bottonTime = v.findViewById(R.id.imageButtonTime);  //Ultimo aggiornamento
        spinner = v.findViewById(R.id.spinner);
        bottonStar = v.findViewById(R.id.imageButtonStar);
        bottonNext = v.findViewById(R.id.imageButtonNext);
        bottonPrevious = v.findViewById(R.id.imageButtonPrevious);
        spinner.setOnTouchListener(this);
        spinner.setOnItemSelectedListener(this);
        spinnerB.setOnTouchListener(this);
        spinnerB.setOnItemSelectedListener(this);

        mTimesArray = getResources().getStringArray(R.array.wind_times);
        // getOffset returns milliseconds, and integer division gives whole hours. For example, 3
        // 600 000 / 3 600 000 = 1 selects the winter list, while 7 200 000 gives 2 and keeps the
        // default list.
        if (TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000 == 1)
            mTimesArray = getResources().getStringArray(R.array.wind_times_winter);

        ArrayAdapter adapterB = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item,
                mTimesArray);
        adapterB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerB.setAdapter(adapterB);

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.wind_levels));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        bottonStar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String defName = windViewModel.getDefaultWindName();
                        // The stored default is a level code, so the spinner position is mapped
                        // through windLevels rather than using the displayed label.
                        String curName = windLevels.getString(spinner.getSelectedItemPosition());

                        // The star only switches on here; switching it back off is left to the
                        // current-wind observer below.
                        if(! defName.equals(curName)) {
                            bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                            windViewModel.setDefaultWindName(curName);
                            Toast.makeText(getActivity(),
                                    spinner.getSelectedItem().toString() + "\n" + getActivity().getResources().getString(R.string.str_set_as_default),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        bottonNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        windViewModel.next();
                    }
                });

        bottonPrevious.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        windViewModel.previous();
                    }
                });

        webView = v.findViewById(R.id.webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress can reach 100 more than once; repeat runs push the positions again,
                // while init ignores every call after the first.
                if (progress == 100) {
                    Location location = App.getLastLocation();
                    if (location != null) {
                        // Locale.US forces a dot decimal separator. In a locale that uses a comma,
                        // 45,123456 would split into extra JavaScript arguments.
                        String url = "javascript:showCurrentPosition(" +
                                String.format(Locale.US, "%.6f", location.getLatitude()) + "," +
                                String.format(Locale.US, "%.6f", location.getLongitude()) + ")";
                        webView.loadUrl(url);
                    }

                    // The pin position is sent even when no device location is known.
                    String url = "javascript:updatePinPosition(" + App.getmPinCoord()[1] + "," + App.getmPinCoord()[0] + ")";
                    webView.loadUrl(url);

                    // Deferred until the page has loaded, because the first loadWind result is
                    // delivered to the page through javascript:loadData.
                    windViewModel.init(getActivity());
                }
            }
        });

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setJavaScriptEnabled(true);

        //Consente a JavaScript di aprire nuove finestre automaticamente
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);


        // Registers WebAppInterface under the name "Android", so page script calls
        // Android.showToast(...) and Android.updatePinCoords(...).
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

        webView.loadUrl("file:///android_asset/wind/index.html");

        bottonTime.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative index from App.findCurrentTimeIndex means no slot applies to
                        // the current time, and a toast is shown instead of loading.
                        int index = App.findCurrentTimeIndex(mTimesArray);
                        if(index >= 0) {
                            String curName = windLevels.getString(spinner.getSelectedItemPosition());
                            String curTime = mTimesArray[index];
                            windViewModel.loadWind(curName, curTime);
                        }
                        else {
                            Toast.makeText(getActivity(),
                                    getActivity().getResources().getString(R.string.str_not_data_now), Toast.LENGTH_SHORT).show();

                        }
                    }
                });


        bottonStarB.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String defWind = windViewModel.getDefaultWindTime();
                        // spinnerB holds the time strings themselves, so its selected text can be
                        // stored directly as the default time.
                        String curWind = spinnerB.getSelectedItem().toString();

                        if(! defWind.equals(curWind)) {
                            bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                            windViewModel.setDefaultWindTime(curWind);
                            Toast.makeText(getActivity(),
                                    curWind + "\n" + getActivity().getResources().getString(R.string.str_set_as_default),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });


        bottonNextB.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        windViewModel.nextB();
                    }
                });

        bottonPreviousB.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        windViewModel.previousB();
                    }
                });


        windViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                // An unboxing NullPointerException cannot happen here, because the view model
                // always sets true or false.
                if(visible)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.INVISIBLE);

            }
        });

        windViewModel.getCurrentWind().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // The key is "name_time", with the level code before the underscore and the time
                // after it. For example, "code_14:00" yields index of "code" and index of "14:00".
                // Names and times must therefore contain no underscore.
                if(! s.equals("")) {
                    // These setters clear the user-selection flags first, so moving the spinners
                    // to match the loaded data does not call loadWind again.
                    setSpinnerIndex(windViewModel.getIndexFromName(s.split("_")[0]));
                    setSpinnerBIndex(windViewModel.getIndexFromTime(s.split("_")[1]));

                    String date = windViewModel.getCurrentDate().getValue();

                    textDate.setText(date);

                    // The JSON is embedded inside single quotes in a javascript: URL, which the
                    // page's loadData function receives as a string.
                    String url = "javascript:loadData('" + windViewModel.getCurrentData() + "')";
                    webView.loadUrl(url);

                    // Each star is yellow only when the displayed value equals the stored default,
                    // which also resets it after the user navigates away.
                    if(windViewModel.getDefaultWindTime().equals(s.split("_")[1]))
                        bottonStarB.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    else
                        bottonStarB.setImageResource(R.mipmap.ic_star_foreground);

                    if(windViewModel.getDefaultWindName().equals(s.split("_")[0]))
                        bottonStar.setImageResource(R.mipmap.ic_yellow_star_foreground);
                    else
                        bottonStar.setImageResource(R.mipmap.ic_star_foreground);
                    
                }
            }
        });

        return v;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        switch(parent.getId()) {
            case R.id.spinner:  {
                // Without a preceding touch this selection came from code, usually the observer's
                // setSpinnerIndex, and is ignored.
                if(userSelectSpinner) {
                    String curName = windLevels.getString(pos);
                    // The other spinner supplies the missing half of the key, so only one
                    // dimension changes per selection.
                    String curTime = spinnerB.getSelectedItem().toString();
                    windViewModel.loadWind(curName, curTime);
                }
            }
            break;
            case R.id.spinnerB:  {
                if(userSelectSpinnerB) {
                    String curName = windLevels.getString(spinner.getSelectedItemPosition());
                    String curTime = parent.getItemAtPosition(pos).toString();
                    windViewModel.loadWind(curName, curTime);
                }
            }
            break;
            default:
        }

    }

    private void setSpinnerIndex(int index) {
        // Clearing the flag before setSelection keeps the selection callback this triggers from
        // treating it as a user pick.
        userSelectSpinner = false;
        spinner.setSelection(index, false);
    }

    private void setSpinnerBIndex(int index) {
        userSelectSpinnerB = false;
        // Unlike setSpinnerIndex, this passes animate=true.
        spinnerB.setSelection(index, true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch(v.getId()) {
            case R.id.spinner:  {
                userSelectSpinner=true;
            }
            break;
            case R.id.spinnerB:  {
                userSelectSpinnerB=true;
            }
            break;
            default:
        }
        // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown
        // normally.
        return false;
    }

    /**
     * Captures the whole window as a bitmap and offers it through the system share chooser as a
     * JPEG image.
     */
    public void share() {

        //get view-group from current activity
        View vg = getActivity().getWindow().getDecorView().getRootView();

        //convert view group to bitmap
        vg.setDrawingCacheEnabled(true);
        // The copy is made while the drawing cache is enabled, before it is turned off again on
        // the next line.
        Bitmap bmp = Bitmap.createBitmap(vg.getDrawingCache());
        vg.setDrawingCacheEnabled(false);

        //share image
        Uri uri = App.getLocalBitmapUri(bmp);

        // When App.getLocalBitmapUri returns null, nothing is shared and no message is shown.
        if(uri!=null){
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
            shareIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }

}
