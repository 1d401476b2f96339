/*
 * Keeps the current sounding as a name_time key plus its image, loading images through the shared
 * Volley queue and the in-memory cache held by App. Each navigation method builds a new name and
 * time from the current key and calls loadSounding. loadSounding either publishes a cached
 * drawable at once or requests the PNG and publishes it on response; in both cases mDrawable is
 * set before mSoundingNameTime changes. init must run before any other method, since it fills the
 * arrays and preferences; it also restores the last viewed key or falls back to the saved
 * defaults.
 */
package org.norretro.raspcucco.ui.sounding;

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
import java.util.Date;
import java.util.TimeZone;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class SoundingViewModel extends ViewModel {

    private Context mContext = null;
    private SharedPreferences mSharedPref = null;

    /**
     * The formatted date shown under the image; it stays empty while App.getRaspDate returns null.
     */
    String mSoundingDate = "";
    /**
     * Codes and names are parallel arrays: the code at index i builds the URL for the name at
     * index i.
     */
    private String[] mSoundingCodes;
    private String[] mSoundingNames;
    private String[] mSoundingTimes;
    private String mSoundingUrl = "";

    private MutableLiveData<String> mSoundingNameTime;
    private MutableLiveData<Boolean> mLoading;
    private Drawable mDrawable = null;

    /**
     * Moves to the next name with wraparound and keeps the time; with 5 names, index 4 goes to 0.
     * It does nothing before the first key is published or when the key does not split into
     * exactly two parts.
     */
    public void next (){

        if  (mSoundingNameTime.getValue()==null)
            return;

        if (mSoundingNameTime.getValue().split("_").length==2)
        {
            //index corrente in spinner
            int index = getIndexFromName(mSoundingNameTime.getValue().split("_")[0]);

            //seleziono il successivo
            if (index != mSoundingNames.length - 1)
                index++;
            else
                index = 0;

            loadSounding(mSoundingNames[index], mSoundingNameTime.getValue().split("_")[1]);
        }
    }

    /**
     * The mirror of next: index 0 wraps to the last name.
     */
    public void previous (){
        if  (mSoundingNameTime.getValue()==null)
            return;

        if (mSoundingNameTime.getValue().split("_").length==2)
        {
            //index corrente in spinner
            int index = getIndexFromName(mSoundingNameTime.getValue().split("_")[0]);

            //seleziono il precedente
            if (index != 0)
                index--;
            else
                index = mSoundingNames.length - 1;

            loadSounding(mSoundingNames[index], mSoundingNameTime.getValue().split("_")[1]);
        }

    }

    /**
     * Steps through the times the same way and keeps the name. An unknown time maps to index 0, so
     * it moves to index 1.
     */
    public void nextB (){

        if  (mSoundingNameTime.getValue()==null)
            return;

        if (mSoundingNameTime.getValue().split("_").length==2)
        {
            //index time corrente in spinnerB
            int index2 = getIndexFromTime(mSoundingNameTime.getValue().split("_")[1]);

            if (index2 == mSoundingTimes.length - 1)
                index2 = 0;
            else
                index2++;

            loadSounding(mSoundingNameTime.getValue().split("_")[0],mSoundingTimes[index2]);
        }
    }

    public void previousB (){

        if  (mSoundingNameTime.getValue()==null)
            return;

        if (mSoundingNameTime.getValue().split("_").length==2)
        {
            //index time corrente in spinnerB
            int index2 = getIndexFromTime(mSoundingNameTime.getValue().split("_")[1]);

            if (index2 == 0)
                index2 = mSoundingTimes.length - 1;
            else
                index2--;

            loadSounding(mSoundingNameTime.getValue().split("_")[0],mSoundingTimes[index2]);
        }
    }

    public String getmSoundingDate() {
        return mSoundingDate;
    }

    public String getDefaultSoundingName (){
        // Falls back to the first name when nothing has been saved.
        return mSharedPref.getString ("defSounding", mSoundingNames[0]);
    }
    public String getDefaultSoundingTime (){
        // Falls back to the fifth time entry, so both time arrays need at least five items.
        return mSharedPref.getString ("defSoundingTime", mSoundingTimes[4]);
    }
    public void setDefaultSoundingName(String soundingName){

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defSounding", soundingName);
        // commit writes synchronously, so the new default is stored before the caller shows its
        // toast.
        editor.commit();
    }
    public void setDefaultSoundingTime(String soundingTime){

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defSoundingTime", soundingTime);
        editor.commit();
    }

    public SoundingViewModel() {

        mSoundingNameTime = new MutableLiveData<>();
        mLoading = new MutableLiveData<>();
    }

    public void init(Context context){

        // Only the first call does any work. Later calls, such as after the fragment's view is
        // rebuilt, keep the stored context and the current sounding.
        if (mContext == null) {
            mContext = context;
            mSharedPref = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);

            mSoundingCodes = mContext.getResources().getStringArray(R.array.sounding_codes);
            mSoundingNames = mContext.getResources().getStringArray(R.array.sounding_names);
            mSoundingTimes = mContext.getResources().getStringArray(R.array.sounding_times);
            // This must stay the same as the fragment's rule for picking the time list, or the
            // spinner positions and time indices will disagree.
            int offsetHours = TimeZone.getDefault().getOffset(new Date().getTime()) / (3600*1000);
            if (offsetHours==1)
            {
                mSoundingTimes = mContext.getResources().getStringArray(R.array.sounding_times_winter);
            }

            mSoundingUrl = mContext.getResources().getString(R.string.sounding_url);

            // The view status is the last key saved by loadSounding, so the last shown sounding is
            // restored even in a new view model instance.
            String viewStatus = App.getViewStatus("sounding");
            if (viewStatus!=null)
                loadSounding(viewStatus.split("_")[0],viewStatus.split("_")[1]);
            else
                loadSounding(getDefaultSoundingName(), getDefaultSoundingTime());
        }
    }

    public LiveData<String> getCurrentSounding() {
        return mSoundingNameTime;
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public Drawable getDrawable(){

        return mDrawable;
    }

    public String [] getSoundingImages(){

        return mSoundingCodes;
    }

    public String [] getSoundingNames(){

        return mSoundingNames;
    }

    public String [] getSoundingTimes(){

        return mSoundingTimes;
    }

    public void loadSounding(String sounding_name, String sounding_time) {

        // Loading is raised before the cache check, so a cache hit lowers it again within the same
        // call.
        mLoading.setValue(true);
        // Answers still due for an earlier pick are dropped, so they can't replace this one.
        App.getRequestQueue().cancelAll(this);

        String strCacheKey = sounding_name + "_" + sounding_time; //calcolo la chiave usata nella cache
        Drawable drawable = App.getSoundingCache(strCacheKey);

        if (drawable != null) {
            //il Drawable è stato trovato nella cache quindi lo aggiungo alla LiveData
            mDrawable = drawable;
            mSoundingNameTime.setValue(strCacheKey);
            mLoading.setValue(false);
            App.setViewStatus("sounding", strCacheKey);
        } else {
            //il manca dalla cache quindi è necessario recuperarlo dal server
            int nIndex = getIndexFromName(sounding_name);
            // An unknown name gives index 0 and so loads the first code.
            String soundingCode = mSoundingCodes[nIndex];

            //carico il download
            String baseImageUrl = mSoundingUrl + soundingCode + ".curr." + sounding_time.replace(":", "") + "lst.d2.png";
            RequestQueue queue = App.getRequestQueue();

            // A maximum width and height of 0 ask Volley for the bitmap at full size, with no
            // downscaling.
            ImageRequest imageRequest = new ImageRequest(baseImageUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            //il download è andato a buon fine quindi aggiungo il Drawable nella LiveData
                            mDrawable = new BitmapDrawable(mContext.getResources(), response);
                            App.setSoundingCache(strCacheKey, mDrawable); //aggiungo alla cache un riferimento con l'id della mappa scaricata
                            mSoundingNameTime.setValue(strCacheKey);
                            mLoading.setValue(false);

                            //salvo l'ultima mappa visualizzata
                            App.setViewStatus("sounding",strCacheKey);
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // On error only the spinner stops. The key and drawable keep their
                            // earlier values, so the previous image stays on screen.
                            mLoading.setValue(false);
                        }
                    });
            // Volley's own HTTP cache is turned off, and the image is kept in App's sounding cache
            // instead. The tag lets cancelAll(this) in a later call drop this request.
            imageRequest.setShouldCache(false);
            imageRequest.setTag(this);
            queue.add(imageRequest);
        }

        //salvo la data del sounding visualizzato
        SimpleDateFormat formatDateMap = new SimpleDateFormat("EEEE dd MMMM yyyy", App.getLocale());
        if (App.getRaspDate() != null)
            mSoundingDate = formatDateMap.format(App.getRaspDate());
    }

    /**
     * A linear search. A name with no match returns 0, the same as a match on the first entry, so
     * callers cannot tell a miss from the first item.
     */
    public int getIndexFromName (String sSoundingName){

        for (int i=0; i<mSoundingNames.length; i++)
            if (mSoundingNames[i].equals(sSoundingName))
                return i;

        return 0;
    }

    public int getIndexFromTime (String sSoundingTime){

        for (int i=0; i<mSoundingTimes.length; i++)
            if (mSoundingTimes[i].equals(sSoundingTime))
                return i;

        return 0;
    }

    /**
     * The same lookup over the codes, with the same fallback to 0.
     */
    public int getIndexFromCode (String sSoundingCode){

        for (int i=0; i<mSoundingCodes.length; i++)
            if (mSoundingCodes[i].equals(sSoundingCode))
                return i;

        return 0;
    }
}
