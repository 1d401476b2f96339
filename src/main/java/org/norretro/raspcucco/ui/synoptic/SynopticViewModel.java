/*
 * Holds the state of the synoptic screen: provider names and time steps from resources, the
 * current "name_time" key as LiveData, a loading flag, the last downloaded drawable and its date
 * text. loadSynoptic builds an image URL for the provider, downloads it with Volley and, on
 * success, sets the drawable and date before it publishes the key, so observers read the new
 * values. The arrow methods take the current key and load the neighbouring name or time, wrapping
 * at both ends. Default name and time are kept in the "Settings" shared preferences. init must run
 * first, since every other method uses its context and arrays.
 */
package org.norretro.raspcucco.ui.synoptic;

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

import java.util.Calendar;
import java.util.TimeZone;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

/**
 * SynopticViewModel is a ViewModel dealing with synoptic exchange with GUI
 *
 */
public class SynopticViewModel extends ViewModel
{
    private String[] mSynopticCodes;
    private String[] mSynopticNames;
    private String[] mSynopticTimes;
    private Context mContext = null;
    private SharedPreferences mSharedPref = null;
    /**
     * Date text for the chart shown; it changes only when a download succeeds.
     */
    String mSynopticDate = "";
    private String mSynopticUrl = "";
    /**
     * Key of the last chart that loaded successfully; it stays unset until then, so the four arrow
     * methods do nothing before the first success.
     */
    private MutableLiveData<String> mSynopticNameTime = new MutableLiveData<>();
    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();
    private Drawable mDrawable = null;

    /**
     * Moves to the next name and keeps the time, e.g. with three names, position 2 wraps to 0.
     */
    public void next()
    {
        if (mSynopticNameTime.getValue() != null)
        {
            // A key that does not split into exactly two parts is ignored.
            if (mSynopticNameTime.getValue().split("_").length != 2)
                return;

            int position = getIndexFromName(mSynopticNameTime.getValue().split("_")[0]);
            String groupName = "";

            if (position != mSynopticNames.length - 1)
                groupName = mSynopticNames[position + 1];
            else
                groupName = mSynopticNames[0];

            loadSynoptic(groupName, mSynopticNameTime.getValue().split("_")[1]);
        }
    }

    public void previous()
    {
        if (mSynopticNameTime.getValue() != null)
        {
            if (mSynopticNameTime.getValue().split("_").length != 2)
                return;

            int position = getIndexFromName(mSynopticNameTime.getValue().split("_")[0]);
            String groupName = "";

            // At position 0 the step wraps to the last name.
            if (position != 0)
                groupName = mSynopticNames[position - 1];
            else
                groupName = mSynopticNames[mSynopticNames.length - 1];

            loadSynoptic(groupName, mSynopticNameTime.getValue().split("_")[1]);
        }
    }

    /**
     * Same cycle as next, but over time steps, keeping the name.
     */
    public void nextB()
    {
        if (mSynopticNameTime.getValue() != null)
        {
            if (mSynopticNameTime.getValue().split("_").length != 2)
                return;

            int position = getIndexFromTime(mSynopticNameTime.getValue().split("_")[1]);
            String time = "";

            if (position != mSynopticTimes.length - 1)
                time = mSynopticTimes[position + 1];
            else
                time = mSynopticTimes[0];

            loadSynoptic(mSynopticNameTime.getValue().split("_")[0], time);
        }
    }

    public void previousB()
    {
        if (mSynopticNameTime.getValue() != null)
        {
            if (mSynopticNameTime.getValue().split("_").length != 2)
                return;

            int position = getIndexFromTime(mSynopticNameTime.getValue().split("_")[1]);
            String time = "";

            if (position != 0)
                time = mSynopticTimes[position - 1];
            else
                time = mSynopticTimes[mSynopticTimes.length - 1];

            loadSynoptic(mSynopticNameTime.getValue().split("_")[0], time);
        }
    }

    public String getmSynopticDate()
    {
        return mSynopticDate;
    }

    /**
     * Reads the stored default, or the first name when none has been saved; this needs init to
     * have loaded the prefs and arrays.
     */
    public String getDefaultSynopticName()
    {
        return mSharedPref.getString("defSynoptic", mSynopticNames[0]);
    }

    public String getDefaultSynopticTime()
    {
        return mSharedPref.getString("defSynopticTime", mSynopticTimes[0]);
    }

    public void setDefaultSynopticName(String meteoModel)
    {
        SharedPreferences.Editor prefEditor = mSharedPref.edit();
        prefEditor.putString("defSynoptic", meteoModel);
        // commit writes synchronously, so the value is saved before the star click returns.
        prefEditor.commit();
    }

    public void setDefaultSynopticTime(String time)
    {
        SharedPreferences.Editor prefEditor = mSharedPref.edit();
        prefEditor.putString("defSynopticTime", time);
        prefEditor.commit();
    }

    public void init(Context context)
    {
        // Only the first call takes effect, so later calls keep the current state and don't start
        // another download.
        if (mContext == null)
        {
            this.mContext = context;
            mSharedPref = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            mSynopticCodes = this.mContext.getResources().getStringArray(R.array.synoptic_providers);
            mSynopticNames = this.mContext.getResources().getStringArray(R.array.synoptic_providers);
            mSynopticTimes = this.mContext.getResources().getStringArray(R.array.meteo_office_timestep);

            // load the last shown synoptic
            String viewStatus = App.getViewStatus("synoptic");
            if (viewStatus != null)
                loadSynoptic(viewStatus.split("_")[0], viewStatus.split("_")[1]);
            else
                loadSynoptic(getDefaultSynopticName(), getDefaultSynopticTime());
        }
    }

    /**
     * Observed by the fragment to know which synoptic is currently shown
     *
     */
    public LiveData<String> getCurrentSynoptic()
    {
        return mSynopticNameTime;
    }

    public LiveData<Boolean> getLoading()
    {
        return mLoading;
    }

    public Drawable getDrawable()
    {
        return mDrawable;
    }

    public String[] getSynopticImages()
    {
        return mSynopticCodes;
    }

    public String[] getSynopticNames()
    {
        return mSynopticNames;
    }

    public String[] getSynopticTimes()
    {
        return mSynopticTimes;
    }

    /**
     * Synoptics are downloaded with the Volley method "ImageRequest".
     * The downloaded image is stored in the synoptic cache of org.norretro.raspcucco.App.
     *
     */
    public void loadSynoptic(String synopticName, String synopticTime)
    {
        mLoading.setValue(true);
        String imgUrl = null;
        String date = "";
        // The same string is used as the cache key and as the published LiveData value.
        String strCacheKey = synopticName + "_" + synopticTime;

        // For the provider at index 1, the time step goes straight into the URL and is also shown
        // as the date.
        if (synopticName.equals(mContext.getResources().getStringArray(R.array.synoptic_providers)[1]))
        {
            imgUrl = "http://datapoint.metoffice.gov.uk/public/data/image/wxfcs/surfacepressure/gif?timestep=" + synopticTime + "&key=YOUR_METOFFICE_API_KEY";
            date = synopticTime;
        }

        if (synopticName.equals(mContext.getResources().getStringArray(R.array.synoptic_providers)[0]))
        {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Provider at index 0: the time step is an hour offset from now, in UTC. The hour one
            // hour before that moment is floored to a multiple of 12: 13:xx gives 12, 12:xx gives
            // 0, and 00:xx gives 12 of the day before.
            calendar.add(Calendar.HOUR, Integer.parseInt(synopticTime) - 1);
            // Worked case: step "24" at 10:30 UTC adds 23 hours, giving 09:30 the next day; hour 9
            // then floors to 0, giving "00".
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            hour = (int) (Math.floor(hour / 12.0) * 12.0);
            String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
            String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            String strHour = String.format("%02d", hour);

            // Shown as "dd/MM alle HH:00 UTC" in the date text.
            date = day + "/" + month + " alle " + strHour + ":00 UTC";
            // Step "0" uses the "AL" prefix; any other step uses "PL".
            String domain = synopticTime.equals("0") ? "AL" : "PL";

            imgUrl = "https://cdn.knmi.nl/knmi/map/page/weer/waarschuwingen_verwachtingen/weerkaarten/" + domain + day + strHour + "_large.gif";
        }

        // A name that matches neither provider leaves no URL, so nothing is requested.
        if (imgUrl == null)
            return;

        RequestQueue queue = App.getRequestQueue();
        // Answers still due for an earlier pick are dropped, so they can't replace this one.
        queue.cancelAll(this);
        // date is reassigned above, so an unchanging copy is needed for the anonymous listener to
        // capture it.
        String theDate = date;

        // A width and height of 0 ask Volley not to scale the bitmap while decoding.
        ImageRequest imgRequest = new ImageRequest(imgUrl, new Response.Listener<Bitmap>()
        {
            @Override
            public void onResponse(Bitmap bitmap)
            {
                // Volley delivers responses on the main thread, which setValue requires; the
                // drawable and date are set before the key so the fragment's observer reads the
                // new ones.
                mDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                App.setSynopticCache(strCacheKey, mDrawable);
                mSynopticDate = theDate;
                mSynopticNameTime.setValue(strCacheKey);
                mLoading.setValue(false);
                App.setViewStatus("synoptic", strCacheKey);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure only the loading flag is cleared; the key, image and date of the
                // previous chart stay in place.
                mLoading.setValue(false);
            }
        });

        imgRequest.setShouldCache(false); // drawables are cached in App instead
        // This tag is what queue.cancelAll(this) matches on the next load.
        imgRequest.setTag(this);
        queue.add(imgRequest);
    }

    /**
     * Linear search; a name that isn't found returns 0, so it is treated as the first entry.
     */
    public int getIndexFromName(String name)
    {
        for (int i = 0; i < mSynopticNames.length; i++)
        {
            if (mSynopticNames[i].equals(name))
                return i;
        }
        return 0;
    }

    public int getIndexFromTime(String time)
    {
        for (int i = 0; i < mSynopticTimes.length; i++)
        {
            if (mSynopticTimes[i].equals(time))
                return i;
        }
        return 0;
    }

    /**
     * Same lookup over mSynopticCodes, which init fills from the same array as the names.
     */
    public int getIndexFromCode(String imgCode)
    {
        for (int i = 0; i < mSynopticCodes.length; i++)
        {
            if (mSynopticCodes[i].equals(imgCode))
                return i;
        }
        return 0;
    }
}
