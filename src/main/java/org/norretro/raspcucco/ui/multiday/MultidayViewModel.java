/*
 * Holds the current multiday choice as a "name_time" key together with its image, taking the image
 * from an app-wide cache or downloading it for today's date with Volley. init must be called
 * first: it reads the resource arrays, the base URL and the "Settings" preferences, then loads
 * either the last key recorded by App or the stored defaults. Every change, from the step methods
 * or a direct call, goes through loadMultiday. loadMultiday sets the drawable before it publishes
 * the key, so observers can read the image at once.
 */
package org.norretro.raspcucco.ui.multiday;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class MultidayViewModel extends ViewModel {

    private Context mContext = null;
    private SharedPreferences mSharedPref = null;

    /**
     * These arrays come from resources in parallel: codes share indexes with names, and time codes
     * share indexes with display times.
     */
    private String[] mMultidayCodes;
    private String[] mMultidayNames;
    private String[] mMultidayTimes;
    private String[] mMultidayTimeCodes;
    String mMultidayDate = "";
    private String mMultidayUrl = "";

    /**
     * The time part of this key is read back as a 1-based number by nextB, previousB and the
     * fragment's observer.
     */
    private MutableLiveData<String> mMultidayNameTime = new MutableLiveData<>();
    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();

    private Drawable mDrawable = null;
    private Drawable mDrawableLegend = null;

    /**
     * Moves to the next name with wrap-around and keeps the time; with 5 names, index 4 goes to 0.
     * Does nothing until a two-part key has been published.
     */
    public void next(){

        int indexName;

        if ( (mMultidayNameTime.getValue() != null) && (mMultidayNameTime.getValue().split("_").length == 2 ) ) {
            indexName = getIndexFromName(mMultidayNameTime.getValue().split("_")[0]);

            if (indexName != mMultidayNames.length -1)
                indexName +=1;
            else
                indexName = 0;

            loadMultiday(mMultidayNames[indexName], mMultidayNameTime.getValue().split("_")[1]);
        }
    }

    /**
     * Index 0 wraps to the last name; otherwise the index steps back by one.
     */
    public void previous(){

        int indexName;

        if ( (mMultidayNameTime.getValue() != null) && (mMultidayNameTime.getValue().split("_").length == 2 )) {
            indexName = getIndexFromName(mMultidayNameTime.getValue().split("_")[0]);
            if (indexName == 0)
                indexName = mMultidayNames.length -1;
            else
                indexName -=1;

            loadMultiday(mMultidayNames[indexName], mMultidayNameTime.getValue().split("_")[1]);
        }
    }

    /**
     * The time part runs from 1 to the number of times; with 4 times, 4 wraps to 1.
     */
    public void nextB(){

        int indexTime;

        if ( (mMultidayNameTime.getValue() != null) && (mMultidayNameTime.getValue().split("_").length == 2 ) ) {
            indexTime = Integer.valueOf(mMultidayNameTime.getValue().split("_")[1]);
            if (indexTime != mMultidayTimes.length)
                indexTime +=1;
            else
                indexTime = 1;

            loadMultiday(mMultidayNameTime.getValue().split("_")[0], String.valueOf(indexTime));
        }
    }

    public void previousB(){

        int indexTime;

        if ( (mMultidayNameTime.getValue() != null) && (mMultidayNameTime.getValue().split("_").length == 2 ) ) {
            // With 4 times, 1 wraps back to 4.
            indexTime = Integer.valueOf(mMultidayNameTime.getValue().split("_")[1]);
            if (indexTime == 1)
                indexTime = mMultidayTimes.length;
            else
                indexTime -=1;

            loadMultiday(mMultidayNameTime.getValue().split("_")[0], String.valueOf(indexTime));
        }
    }

    public String getmMultidayDate(){
        return mMultidayDate;
    }
    public String getDefaultMultidayName(){
       // Falls back to the first name when no default has been saved.
       return mSharedPref.getString("defMultiday", mMultidayNames[0] );
    }

    public String getDefaultMultidayTime(){
        return mSharedPref.getString("defMultidayTime", mMultidayTimeCodes[0] );
    }

    public void setDefaultMultidayName(String defaultName){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defMultiday", defaultName);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();

    }
    public void setDefaultMultidayTime(String defaultTime){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defMultidayTime", defaultTime);
        editor.commit();

    }

    public void init(Context context) {

        // The mContext check means a view model that survives view recreation is set up and loaded
        // only once, and it keeps the first Context it was given.
        if (mContext == null){
            mContext = context;
            mSharedPref = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);

            mMultidayCodes = mContext.getResources().getStringArray(R.array.Multiday_codes);
            mMultidayNames = mContext.getResources().getStringArray(R.array.Multiday_names);
            mMultidayTimes = mContext.getResources().getStringArray(R.array.Multiday_times);
            mMultidayTimeCodes = mContext.getResources().getStringArray(R.array.Multiday_time_codes);
            mMultidayUrl = mContext.getResources().getString(R.string.multiday_url);

            String viewStatus = App.getViewStatus("multiday");

            if (viewStatus != null){
                // The saved status is split on "_" into name and time, the same form loadMultiday
                // records.
                loadMultiday(viewStatus.split("_")[0], viewStatus.split("_")[1]);
            }else {
                loadMultiday(getDefaultMultidayName(), getDefaultMultidayTime());
            }
        }
    }

    public LiveData<String> getCurrentMultiday(){
        return mMultidayNameTime;
    }
    public LiveData<Boolean> getLoading(){
        return mLoading;
    }

    public Drawable getDrawable(){
        return mDrawable;
    }
    public Drawable getDrawableLegend(){
        return mDrawableLegend;
    }

    public String[] getMultidayImages(){
        return mMultidayCodes;
    }
    public String[] getMultidayNames(){
        return mMultidayNames;
    }
    public String[] getMultidayTimes(){
        return mMultidayTimes;
    }

    public void loadMultiday(String multidayName, String timeCode){
        mLoading.setValue(true);
        // Answers still due for an earlier pick are dropped, so they can't replace this one.
        App.getRequestQueue().cancelAll(this);

        // The same string serves as cache key, saved view status and published current value.
        final String strCacheKey = multidayName + "_" + timeCode;
        Drawable cachedDrawable = App.getMultidayCache(strCacheKey);

        // On a cache hit, the load finishes at once with no network call.
        if (cachedDrawable != null){
            mDrawable = cachedDrawable;
            mMultidayNameTime.setValue(strCacheKey);
            mLoading.setValue(false);
            App.setViewStatus("multiday", strCacheKey);
        }
        else {
            // An unknown name maps to index 0, so it uses the first code.
            String code = mMultidayCodes[getIndexFromName(multidayName)];

            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
            String date = sdf.format(currentTime);

            // The URL is the base, the time code, a slash, then code_yyyy_MM_dd.png, with the date
            // taken from the device clock in the default time zone.
            String url = mMultidayUrl+timeCode+"/"+ code+"_"+date+".png";

            RequestQueue queue = App.getRequestQueue();

            // Passing 0 and 0 as maximum width and height makes Volley decode the image at full
            // size.
            ImageRequest imageRequest =  new ImageRequest(
                    url,new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    // The drawable is set before the key because the fragment's observer calls
                    // getDrawable as soon as the key changes.
                    mDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                    mMultidayNameTime.setValue(strCacheKey);
                    mLoading.setValue(false);

                    App.setMultidayCache(strCacheKey, mDrawable);
                    App.setViewStatus("multiday", strCacheKey);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only the loading flag is cleared; the key and drawable stay on the previous
                    // choice.
                    mLoading.setValue(false);
                }
            });

            // Volley's own response cache is off, so an image is reused only through App's
            // multiday cache checked above.
            imageRequest.setShouldCache(false); // disable cache Volley
            // This tag lets cancelAll(this) at the start of the next load drop the request.
            imageRequest.setTag(this);

            queue.add(imageRequest);
        }
    }

    /**
     * Linear search; a missing name returns 0, which cannot be told apart from the first entry.
     */
    public int getIndexFromName(String name){
        for (int i=0; i < mMultidayNames.length;i++){
            if (mMultidayNames[i].equals(name))
                return i;
        }
        return 0;
    }
    
    /**
     * Same search over display times, also returning 0 when nothing matches.
     */
    public int getIndexFromTime(String time){
        for (int i=0; i < mMultidayTimes.length;i++){
            if (mMultidayTimes[i].equals(time))
                return i;
        }
        return 0;
    }
    
    /**
     * Same search over codes, also returning 0 when nothing matches.
     */
    public int getIndexFromCode(String code){
        for (int i=0; i < mMultidayCodes.length;i++){
            if (mMultidayCodes[i].equals(code))
                return i;
        }
        return 0;
    }

}
