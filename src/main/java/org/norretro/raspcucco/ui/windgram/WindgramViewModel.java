/*
 * Holds the windgram list, the current selection and the loaded image for WindgramFragment, and
 * fetches images over the network with Volley. init must be called first: it reads the names,
 * image file names and base URL from resources, opens the Settings preferences and loads the last
 * shown or default windgram. loadWindgram either serves a cached drawable at once or queues an
 * image request. In both paths mDrawable is stored before the name is published, so observers of
 * getCurrentWindgram read the matching image through getDrawable.
 */
package org.norretro.raspcucco.ui.windgram;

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

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class WindgramViewModel extends ViewModel {

    // Windgram image names and display names
    private String[] mWindgramImages;
    /**
     * Parallel to mWindgramImages: entry i is the display name whose image file is entry i there.
     */
    private String[] mWindgramNames;
    private String   mWindgramUrl = "";
    // my Context
    private Context mContext = null;
    private SharedPreferences mSharedPref = null;
    // My data model
    private MutableLiveData<String> mWindgramName;
    /**
     * True from the start of a load until its image is shown or its request fails.
     */
    private MutableLiveData<Boolean> mLoading; // used for download data from web
    private Drawable mDrawable;

    public WindgramViewModel() {
        mContext = null;
        mSharedPref = null;
        mWindgramUrl = "";
        mWindgramName = new MutableLiveData<>();
        mLoading = new MutableLiveData<>();
        mDrawable = null;
    }

    public void next(){
        // Wraps around: with three names, index 2 goes to 0. A null or unknown current name counts
        // as index 0, so next then loads index 1.
        int curr_idx = getIndexFromName(mWindgramName.getValue());
        int new_idx = 0;
        if (curr_idx == mWindgramNames.length - 1)
            new_idx = 0;
        else
            new_idx = curr_idx + 1;
        loadWindgram(mWindgramNames[new_idx]);
    }

    public void previous(){
        int curr_idx = getIndexFromName(mWindgramName.getValue());
        int new_idx = 0;
        // Wraps around: with three names, index 0 goes back to 2.
        if (curr_idx == 0)
            new_idx = mWindgramNames.length - 1;
        else
            new_idx = curr_idx - 1;
        loadWindgram(mWindgramNames[new_idx]);
    }


    // Local functions
    public String getDefaultWindgramName() {
        // Falls back to the first name when none is saved. It needs init to have set mSharedPref.
        return mSharedPref.getString("defWindgram", mWindgramNames[0]);
    }

    public void setDefaultWindgramName(String windgram) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defWindgram", windgram);
        // commit writes synchronously, so the new default is stored before the caller goes on to
        // show its toast.
        editor.commit();
    }

    // Init all variables
    public void init(Context context) {
        // The guard makes init run once per ViewModel, so a re-created fragment reusing it keeps
        // the current windgram instead of reloading.
        if (mContext == null) {
            mContext = context;
            mSharedPref = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            mWindgramImages = mContext.getResources().getStringArray(R.array.windgram_images);
            mWindgramNames = mContext.getResources().getStringArray(R.array.windgram_names);
            mWindgramUrl = mContext.getResources().getString(R.string.windgram_url);
            // Load the last saved windgram
            String windgram = App.getViewStatus("windgram");
            if (windgram != null) {
                loadWindgram(windgram);
            }
            else {
                // Load the default windgram
                loadWindgram(getDefaultWindgramName());
            }
        }
    }


    public LiveData<String> getCurrentWindgram() {
        return mWindgramName;
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String[] getWindgramImages(){
        return mWindgramImages;
    }

    public String[] getWindgramNames(){
        return mWindgramNames;
    }

    // Load data from the web site
    public void loadWindgram(final String windgram) {

        mLoading.setValue(true);
        // Answers still due for an earlier pick are dropped, so they can't replace this one.
        App.getRequestQueue().cancelAll(this);

        Drawable cache = App.getWindgramCache(windgram);
        if (cache != null){
            // Already in cache
            mDrawable = cache;
            // The name is set after mDrawable because the fragment's observer calls getDrawable as
            // soon as it is notified.
            mWindgramName.setValue(windgram);
            mLoading.setValue(false);
            App.setViewStatus("windgram", windgram);
        } else {
            // From Internet
            int idx = getIndexFromName(windgram);
            String image = mWindgramImages[idx];
            // The request URL is the base URL from resources followed by the image file name.
            String url = mWindgramUrl + image;
            RequestQueue queue = App.getRequestQueue();

            // Widths and heights of 0 let Volley decode the bitmap without scaling it down, and a
            // null config uses its default decoding.
            ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Volley delivers responses on the main thread, where LiveData.setValue
                        // may be called.
                        mDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                        mLoading.setValue(false);
                        // Save inside cache
                        App.setWindgramCache(windgram, mDrawable);
                        mWindgramName.setValue(windgram);
                        App.setViewStatus("windgram", windgram);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the progress flag is cleared, and the previous name and
                        // image stay.
                        mLoading.setValue(false);
                    }
                });

            // Disable internal Volley cache.
            request.setShouldCache(false);
            // The tag lets the next loadWindgram drop this request through cancelAll(this).
            request.setTag(this);
            // Add the request to the RequestQueue.
            queue.add(request);
        }
    }

    public int getIndexFromName(String name) {
        for (int idx = 0; idx < mWindgramNames.length; idx++)
            if (mWindgramNames[idx].equals(name))
                return idx;
        // Unknown or null names map to index 0, the first windgram.
        return 0;
    }

    public int getIndexFromImage(String image) {
        for (int idx = 0; idx < mWindgramImages.length; idx++)
            if (mWindgramImages[idx].equals(image))
                return idx;
        // As with names, an unmatched image maps to index 0.
        return 0;
    }

}
