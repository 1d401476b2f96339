/*
 * Holds the wind map state: the current level code and time, the JSON for that pair, a formatted
 * date, and a loading flag. init must run first, since it sets the context, preferences, time
 * list, level codes and base URL that every other method reads. It then restores the last viewed
 * pair or the stored defaults. loadWind serves a pair from App's wind cache or fetches it with
 * Volley, then publishes the "name_time" key that the fragment observes. The next/previous methods
 * step one dimension with wrap-around, and the default getters and setters persist choices in the
 * "Settings" preferences.
 */
package org.norretro.raspcucco.ui.wind;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class WindViewModel extends ViewModel {
    /**
     * Non-null only after init; it doubles as the guard that makes later init calls do nothing.
     */
    private Context mContext = null;
    private SharedPreferences mSharedPref = null;
    private MutableLiveData<String> mDate = new MutableLiveData<>();
    private MutableLiveData<String> mWindNameTime = new MutableLiveData<>();
    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();

    private String[] mWindTimes;
    private String mWindUrl = "";
    private String[] mWindNames;
    private String mTime;
    /**
     * JSON for the pair in mWindNameTime; it is assigned before that LiveData changes, so
     * observers reading getCurrentData() get matching data.
     */
    String mWindData;

    public String getCurrentTime() { return mTime;}

    public void next() {
        // Does nothing until a valid "name_time" key has been published by loadWind.
        if(mWindNameTime.getValue() != null &&
                mWindNameTime.getValue().split("_").length == 2) {
            int idx = getIndexFromName(mWindNameTime.getValue().split("_")[0]);
            String nextName = "";
            // Wraps at the end: with three codes, index 2 steps to index 0.
            if(idx != mWindNames.length-1)
                nextName = mWindNames[idx+1];
            else
                nextName = mWindNames[0];

            loadWind(nextName, mWindNameTime.getValue().split("_")[1]);
        }
    }

    public void previous() {
        if(mWindNameTime.getValue() != null &&
                mWindNameTime.getValue().split("_").length == 2) {
            int idx = getIndexFromName(mWindNameTime.getValue().split("_")[0]);
            String previousName = "";
            // Wraps at the start: index 0 steps to the last code.
            if (idx == 0)
                idx = mWindNames.length - 1;
            else
                idx--;

                previousName = mWindNames[idx];

            loadWind(previousName, mWindNameTime.getValue().split("_")[1]);
        }
    }

    public void nextB() {
        if(mWindNameTime.getValue() != null &&
                mWindNameTime.getValue().split("_").length == 2) {
            int idx = getIndexFromTime(mWindNameTime.getValue().split("_")[1]);
            String nextTime = "";
            // Steps the time forward and wraps from the last slot back to the first, keeping the
            // current level code.
            if (idx == mWindTimes.length - 1)
                idx = 0;
            else
                idx++;

            nextTime = mWindTimes[idx];

            loadWind(mWindNameTime.getValue().split("_")[0], nextTime);
        }
    }

    public void previousB() {
        if(mWindNameTime.getValue() != null &&
                mWindNameTime.getValue().split("_").length == 2) {

            // A time not found in mWindTimes maps to index 0, so the step back then wraps to the
            // last slot.
            int idx = getIndexFromTime(mWindNameTime.getValue().split("_")[1]);
            String previousTime = "";
            if (idx == 0)
                idx = mWindTimes.length - 1;
            else
                idx--;

            previousTime = mWindTimes[idx];

            loadWind(mWindNameTime.getValue().split("_")[0], previousTime);
        }
    }

    public String getDefaultWindName() {
        return mSharedPref.getString("defWindName", mWindNames[0]);
    }

    public String getDefaultWindTime() {
        // With nothing stored, the 13th time slot is the default, so the time arrays need at least
        // 13 entries.
        return mSharedPref.getString("defWindTime", mWindTimes[12]);
    }

    public void setDefaultWindName(String name) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defWindName", name);
        // commit writes synchronously, so a getDefault call made right afterwards reads the new
        // value.
        editor.commit();
    }

    public void setDefaultWindTime(String time) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defWindTime", time);
        editor.commit();
    }

    public void init(Context context) {
        if(mContext != null) return;

        mContext = context;
        mSharedPref = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        mWindTimes = mContext.getResources().getStringArray(R.array.wind_times);
        // Same whole-hour offset test as in WindFragment, so the fragment's spinner list and this
        // list agree.
        if(TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000 == 1)
            mWindTimes = mContext.getResources().getStringArray(R.array.wind_times_winter);

        mWindNames = mContext.getResources().getStringArray(R.array.wind_level_codes);

        mWindUrl = mContext.getResources().getString(R.string.wind_url);

        String name = getDefaultWindName();
        String time = getDefaultWindTime();

        String lastState = App.getViewStatus("wind");

        // A previously viewed pair, as a "name_time" string from App.getViewStatus, takes
        // precedence over the stored defaults.
        if(lastState != null)
            loadWind(lastState.split("_")[0], lastState.split("_")[1]);
        else
            loadWind(name, time);
    }

    public LiveData<String> getCurrentWind() {
        return mWindNameTime;
    }

    public LiveData<String> getCurrentDate() {
        return mDate;
    }

    public String getCurrentData() {
        return mWindData;
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public String[] getWindTimes() {
        return mWindTimes;
    }

    public void loadWind(String name, String time) {

        mLoading.setValue(true);
        // Answers still due for an earlier pick are dropped, so they can't replace this one.
        App.getRequestQueue().cancelAll(this);
        // The cache key has the same "name_time" form that is published through mWindNameTime and
        // saved as the view status.
        final String strCacheKey = name + "_" + time;

        // Create the SimpleDateFormat instance
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM yyyy", App.getLocale());
        // The date text is refreshed only when App has a date; otherwise mDate keeps its previous
        // value.
        if ( App.getRaspDate() != null) {
            // Format the date
            mDate.setValue(formatter.format(App.getRaspDate()));
        }

        String data = App.getWindCache(strCacheKey);

        // On a cache hit the result is published immediately and no request is made, following the
        // same order as onResponse.
        if (data != null) {
            mTime = time;
            mWindData = data;
            mWindNameTime.setValue(strCacheKey);
            mLoading.setValue(false);
            App.setViewStatus("wind", strCacheKey);
            return;
        }

        // The colon is removed from the time. For example, time "14:00" with code "X" requests
        // mWindUrl + "1400-wind-X-level-gfs-1.0.json".
        final String url = mWindUrl + time.replace(":", "") +
                "-wind-" + name +"-level-gfs-1.0.json";

        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest strRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // mTime and mWindData are set before mWindNameTime, because the fragment's
                        // observer reads getCurrentData() as soon as the key changes.
                        mTime = time;
                        mWindData = response;
                        App.setWindCache(strCacheKey, response);
                        mWindNameTime.setValue(strCacheKey);
                        mLoading.setValue(false);
                        App.setViewStatus("wind", strCacheKey);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // On failure only the spinner stops; the previous pair and its data stay
                // displayed.
                mLoading.setValue(false);
            }
        }
        );

        // Volley's own cache is bypassed; responses are kept in App's wind cache instead.
        strRequest.setShouldCache(false);
        // Tagging the request with this view model lets the cancelAll(this) call at the start of
        // loadWind drop it.
        strRequest.setTag(this);


        queue.add(strRequest);

    }

    public int getIndexFromTime(String time) {

        // Returns the first matching position, or 0 when the time is not in the list.
        for(int i=0; i<mWindTimes.length; i++) {
            if(mWindTimes[i].equals(time)) {
                return i;
            }
        }
        return 0;
    }

    public int getIndexFromName(String name) {

        // Unknown codes also fall back to index 0, which is the first level code.
        for(int i=0; i<mWindNames.length; i++) {
            if(mWindNames[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

}
