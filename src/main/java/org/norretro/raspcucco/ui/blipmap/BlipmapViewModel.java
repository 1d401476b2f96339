/*
 * Keeps the state of a map screen that shows one parameter code at one forecast time, loading
 * three things for each code and time pair: a body image, a legend image and a numeric grid. Each
 * part is taken from the caches in App or else fetched with Volley, and results are announced
 * through LiveData holding the key "code_time". Callers must run init first, because the code,
 * name and time arrays and the preferences are null before it. Callers must also set the corners
 * and sizes before converting coordinates or reading values. The navigation methods read the
 * displayed key back and load a neighbouring code or time.
 */
package org.norretro.raspcucco.ui.blipmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.util.ArrayUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.norretro.raspcucco.App;
import org.norretro.raspcucco.R;

public class BlipmapViewModel extends ViewModel {

    /**
     * From the conversions below, ul_lon is the left edge (x = 0) and ul_lat the top edge (y = 0),
     * while lr_lon and lr_lat are the right and bottom edges; all four are set by setCorners.
     */
    private double ul_lon;
    private double ul_lat;
    private double lr_lon;
    private double lr_lat;
    /**
     * The Blipmap sizes are in screen pixels and the Data sizes are grid cells. Both must be
     * non-zero before conversions or lookups, since they are divisors, and loadData shapes mData
     * from the data size current at parse time.
     */
    private int nColsBlipmap;
    private int nRowsBlipmap;
    private int nColsData;
    private int nRowsData;
    /**
     * Filled by loadBlipmap only when App has a date, so it stays empty otherwise.
     */
    String mBlipmapDate = "";
    private String[] mBlipmapCodes;
    private String[] mBlipmapNames;
    private String[] mBlipmapTimes;
    private String[] mBlipmapUm;
    private float[][] mData = null;
    private Context mContext = null;
    private SharedPreferences mSharedPref = null;
    private String mBlipmapUrl = "";
    private String mParamCode = null;

    /**
     * next and previous step over these indexes, but only by one extra step each time. Because
     * index 0 is listed, the code list wraps to 1 instead of 0.
     */
    private final int[] disabledParametersIndexes = {0, 3, 12, 18};

    public boolean isDisabledParametersIndex(int index) {
        return ArrayUtils.contains(disabledParametersIndexes, index);
    }

    public void setCorners(double ul_lon, double ul_lat, double lr_lon, double lr_lat) {
        this.ul_lon = ul_lon;
        this.ul_lat = ul_lat;
        this.lr_lon = lr_lon;
        this.lr_lat = lr_lat;
    }

    public void setBlipmapSize(int nCols, int nRows) {
        this.nColsBlipmap = nCols;
        this.nRowsBlipmap = nRows;
    }

    public void setDataSize(int nCols, int nRows) {
        this.nColsData = nCols;
        this.nRowsData = nRows;
    }

    /**
     * Scales linearly from the corners. For example, ul_lon 10, lr_lon 12 and 200 columns give a
     * step of 0.01, so lon 11 maps to x 100. With ul_lat 46, lr_lat 44 and 200 rows, lat 45.5 maps
     * to y 50.
     */
    public PointF getScreenPointFromLatLon(double lon, double lat) {
        double lonStep = (lr_lon - ul_lon) / nColsBlipmap;
        double latStep = (ul_lat - lr_lat) / nRowsBlipmap;
        float screenX = (float)((lon - ul_lon) / lonStep);
        float screenY = (float)((ul_lat - lat) / latStep);
        return new PointF(screenX, screenY);
    }

    /**
     * Inverse of getScreenPointFromLatLon, with the returned x holding the longitude and y the
     * latitude, both narrowed to float.
     */
    public PointF getLatLonFromScreen(double screenX, double screenY) {
        double lonStep = (lr_lon - ul_lon) / nColsBlipmap;
        double latStep = (ul_lat - lr_lat) / nRowsBlipmap;
        float lon =(float)(ul_lon + (screenX * lonStep));
        float lat = (float)(ul_lat - (screenY * latStep));
        return new PointF(lon, lat);
    }

    public String getCurrentParamCode() {
        return mParamCode;
    }

    /**
     * Moves to the next code at the same time. With 20 codes, index 17 goes to 18, which is
     * disabled, so it becomes 19. Index 19 goes to 20, which equals the length, so it wraps to 1.
     * An unknown code counts as index 0 and so leads to 1.
     */
    public void next() {
        if (mBlipmapNameTime.getValue() != null) {
            if (mBlipmapNameTime.getValue().split("_").length == 2) {
                String nameTime = mBlipmapNameTime.getValue();
                int index = getIndexFromCode(nameTime.split("_")[0]) + 1;
                if (isDisabledParametersIndex(index)) {
                    index += 1;
                }
                if (index == mBlipmapCodes.length)
                    index = 1;
                String name = mBlipmapCodes[index];
                String time = nameTime.split("_")[1];
                loadBlipmap(name, time);
            }
        }
    }

    /**
     * Moves to the previous code at the same time. From index 13, index 12 is disabled, so it
     * lands on 11. From index 1, index 0 is disabled and gives -1, which wraps to the last code.
     */
    public void previous() {
        if (mBlipmapNameTime.getValue() != null) {
            if (mBlipmapNameTime.getValue().split("_").length == 2) {
                int index = getIndexFromCode(mBlipmapNameTime.getValue().split("_")[0]) - 1;
                if (isDisabledParametersIndex(index)) {
                    index -= 1;
                }
                if (index == -1)
                    index = mBlipmapCodes.length - 1;
                String name = mBlipmapCodes[index];
                String time = mBlipmapNameTime.getValue().split("_")[1];
                loadBlipmap(name, time);
            }
        }
    }

    /**
     * Cycles forward through the time list with the code unchanged, so the last time wraps to
     * index 0. An unknown time counts as index 0 and moves to 1.
     */
    public void nextB() {
        if (mBlipmapNameTime.getValue() != null) {
            if (mBlipmapNameTime.getValue().split("_").length == 2) {
                int index = getIndexFromTime(mBlipmapNameTime.getValue().split("_")[1]);
                if (index == mBlipmapTimes.length-1)
                    index = 0;
                else
                    index++;
                String nameTime = mBlipmapNameTime.getValue();
                String name = nameTime.split("_")[0];
                String time = mBlipmapTimes[index];
                loadBlipmap(name, time);
            }
        }
    }

    /**
     * Cycles backward through the times, so index 0 wraps to the last entry.
     */
    public void previousB() {
        if (mBlipmapNameTime.getValue() != null) {
            if (mBlipmapNameTime.getValue().split("_").length == 2) {
                int index = getIndexFromTime(mBlipmapNameTime.getValue().split("_")[1]);
                if (index == 0)
                    index = mBlipmapTimes.length-1;
                else
                    index--;
                String nameTime = mBlipmapNameTime.getValue();
                String name = nameTime.split("_")[0];
                String time = mBlipmapTimes[index];
                loadBlipmap(name, time);
            }
        }
    }


    /**
     * mBlipmapNameTime is set only once a body image is available, so navigation always starts
     * from the image on screen rather than the last requested one. mLoading follows the body image
     * request only.
     */
    private MutableLiveData<String> mBlipmapNameTime = new MutableLiveData<>();
    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();
    private MutableLiveData<String> mBlipmapLegendLoaded = new MutableLiveData<>();
    private MutableLiveData<Boolean> mDataLoaded = new MutableLiveData<>();

    /**
     * Replaced by each successful load; observers fetch them with getDrawable and
     * getDrawableLegend after the matching LiveData changes.
     */
    private Drawable mDrawable = null;
    private Drawable mDrawableLegend = null;

    public  String getmBlipmapDate() {
        return mBlipmapDate;
    }

    /**
     * Falls back to the code at index 1, since index 0 is a disabled index.
     */
    public String getDefaultBlipmapCode() {
        return mSharedPref.getString("defBlipmap", mBlipmapCodes[1]);
    }
    /**
     * commit writes the preference synchronously on the calling thread.
     */
    public void setDefaultBlipmapCode(String code) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defBlipmap", code);
        editor.commit();
    }

    public String getDefaultBlipmapTime() {
        // Falls back to the fifth entry of whichever time list init chose.
        return mSharedPref.getString("defBlipmapTime", mBlipmapTimes[4]);
    }
    public void setDefaultBlipmapTime(String time) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("defBlipmapTime", time);
        editor.commit();
    }

    /**
     * Runs its body only on the first call, so later calls with another context are ignored. It
     * ends by loading either the key saved in App or the stored defaults.
     */
    public void init(Context context) {
        if (mContext == null) {
            mContext = context;
            mBlipmapCodes = mContext.getResources().getStringArray(R.array.blipmap_codes);
            mBlipmapNames = mContext.getResources().getStringArray(R.array.blipmap_names);
            mBlipmapTimes = mContext.getResources().getStringArray(R.array.blipmap_times);
            Date date = new Date();
            TimeZone tz = TimeZone.getDefault();
            // Integer division of the zone offset in milliseconds by one hour. An offset of
            // 3600000 gives 1 and selects the winter time list, while 7200000 gives 2 and keeps
            // the regular list.
            if (tz.getOffset(date.getTime()) / 3600000 == 1) {
                mBlipmapTimes = mContext.getResources().getStringArray(R.array.blipmap_times_winter);
            }
            mBlipmapUm = mContext.getResources().getStringArray(R.array.blipmap_um);
            mSharedPref =  context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            mBlipmapUrl = mContext.getResources().getString(R.string.blipmap_url);
            // The saved key is split on "_" and only its first two parts are used as code and
            // time.
            String initParam = App.getViewStatus("blipmap");
            if (initParam != null)
                loadBlipmap(initParam.split("_")[0], initParam.split("_")[1]);
            else
                loadBlipmap(getDefaultBlipmapCode(), getDefaultBlipmapTime());
        }
    }

    public LiveData<String> getCurrentBlipmap() {
        return mBlipmapNameTime;
    }
    public LiveData<String> getCurrentLegend() { return mBlipmapLegendLoaded; }
    public LiveData<Boolean> getDataLoaded() {
        return mDataLoaded;
    }
    public LiveData<Boolean> getLoading() {
        return mLoading;
    }
    public Drawable getDrawable() { return mDrawable; }
    public Drawable getDrawableLegend() { return mDrawableLegend; }
    public String[] getBlipmapImages() { return mBlipmapCodes; }
    public String[] getBlipmapNames() { return mBlipmapNames; }
    public String[] getBlipmapTimes() {return mBlipmapTimes; }

    /**
     * Sets up three independent loads (image, legend, data), each served from the App cache when
     * present. Otherwise each sends a request tagged with this ViewModel. Only the image updates
     * the displayed key and the loading flag.
     */
    public void loadBlipmap(String blipmapCode, String blipmapTime) {

        mParamCode = blipmapCode;
        final String strCacheKey = blipmapCode + "_" + blipmapTime;

        // Code used in the remote file names
        String urlCode = blipmapCode;
        // The key keeps the form without an underscore; a key holding "wstar_bsratio" would split
        // into three parts and make the navigation methods do nothing.
        if (blipmapCode.equals("wstarbsratio")) {
            urlCode = "wstar_bsratio";
        }

        // Both flags are reset before any cached branch, so observers see a fresh false or true
        // transition even when everything comes from cache.
        mDataLoaded.setValue(false);
        mLoading.setValue(true);

        // Cleared first so getBlipmapData returns -9999 until the new grid is parsed.
        mData = null;

        RequestQueue queue = App.getRequestQueue();
        // Answers still due for an earlier code or time are dropped, so they can't replace this one.
        queue.cancelAll(this);

        SimpleDateFormat df = new SimpleDateFormat("EEEE dd MMMM yyyy", App.getLocale());
        if (App.getRaspDate() != null)
            mBlipmapDate = df.format(App.getRaspDate());

        // Blipmap
        Drawable blipmapCache = App.getBlipmapCache(strCacheKey);
        if (blipmapCache != null) {
            mDrawable = blipmapCache;
            mBlipmapNameTime.setValue(strCacheKey);
            mLoading.setValue(false);
            App.setViewStatus("blipmap", strCacheKey);
        }
        else {
            // For urlCode "wstar_bsratio" and time "14:00", this appends
            // "wstar_bsratio.curr.1400lst.d2.body.png" to the base URL.
            String imageUrl = mBlipmapUrl + urlCode + ".curr." + blipmapTime.replace(":", "") + "lst.d2.body.png";
            // Max width and height 0 tell Volley to decode the bitmap at full size.
            ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // The drawable is assigned before the key is published, so an observer
                    // reacting to the key reads the new image. Cache and view status are stored
                    // only on success.
                    mDrawable = new BitmapDrawable(mContext.getResources(), response);
                    mBlipmapNameTime.setValue(strCacheKey);
                    mLoading.setValue(false);
                    App.setBlipmapCache(strCacheKey, mDrawable);
                    App.setViewStatus("blipmap", strCacheKey);
                }
            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the key stays unchanged, so the previous image remains shown and
                    // navigation continues from it.
                    mLoading.setValue(false);
                }
            });
            // Add the request to the RequestQueue.
            imageRequest.setShouldCache(false);
            // The tag lets the next loadBlipmap call cancel this request through cancelAll.
            imageRequest.setTag(this);
            mLoading.setValue(true);
            queue.add(imageRequest);
        }

        // Blipmap Legend
        Drawable blipmapLegendCache = App.getBlipmapLegendCache(strCacheKey);
        // A failed legend request is ignored, leaving the previous legend and its key in place.
        if (blipmapLegendCache != null) {
            mDrawableLegend = blipmapLegendCache;
            mBlipmapLegendLoaded.setValue(strCacheKey);
        }
        else {
            String imageLegendUrl = mBlipmapUrl + urlCode + ".curr." + blipmapTime.replace(":", "") + "lst.d2.foot.png";
            ImageRequest imageLegendRequest = new ImageRequest(imageLegendUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    mDrawableLegend = new BitmapDrawable(mContext.getResources(), response);
                    App.setBlipmapLegendCache(strCacheKey, mDrawableLegend);
                    mBlipmapLegendLoaded.setValue(strCacheKey);
                } }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) { } });
            imageLegendRequest.setShouldCache(false);
            imageLegendRequest.setTag(this);
            queue.add(imageLegendRequest);
        }

        // Blipmap Data
        String dataCache = App.getBlipmapDataCache(strCacheKey);
        if (dataCache != null) {
            loadData(dataCache);
            mDataLoaded.setValue(true);
        }
        else {
            // Data file names differ from image names. For example, "sfcwind" at "14:00" fetches
            // "sfcwindspd.curr.1400lst.d2.data", and both spellings of the wstar ratio code read
            // the plain "wstar" grid.
            String dataCode = urlCode;
            if (mParamCode.equals("wstarbsratio"))
                dataCode = "wstar";
            if (mParamCode.equals("sfcwind"))
                dataCode = "sfcwindspd";
            if (mParamCode.equals("blwind"))
                dataCode = "blwindspd";
            if (mParamCode.equals("bltopwind"))
                dataCode = "bltopwindspd";
            if (mParamCode.equals("wstar_bsratio"))
                dataCode = "wstar";
            String dataUrl = mBlipmapUrl + dataCode + ".curr." + blipmapTime.replace(":", "") + "lst.d2.data";
            StringRequest dataRequest = new StringRequest(Request.Method.GET, dataUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The raw text is cached before parsing, so a cache hit parses it again with
                    // the data size current at that moment.
                    App.setBlipmapDataCache(strCacheKey, response);
                    loadData(response);
                    // mDataLoaded stays false if the request fails, and getBlipmapData keeps
                    // returning -9999.
                    mDataLoaded.setValue(true);
                } }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) { }
            });
            dataRequest.setShouldCache(false);
            dataRequest.setTag(this);
            queue.add(dataRequest);
        }

    }

    /**
     * Skips four header lines, then reads nRowsData lines and takes their first nColsData tokens
     * split on single spaces. Too few lines or tokens, or a non-numeric token, throws from here.
     */
    private void loadData(String response) {
        mData = new float[nRowsData][nColsData];
        String[] rows = response.split("\n");
        // The first 4 lines are a header
        for (int row=0; row<nRowsData; row++) {
            String[] cols = rows[row+4].split(" ");
            for (int col=0; col<nColsData; col++)
                mData[row][col] = Float.valueOf(cols[col]);
        }
    }

    /**
     * Maps a screen point to a grid cell. The row is flipped, so grid row 0 is the bottom of the
     * image. With 400 px over 100 columns, x 10 gives col 2. With 300 px over 100 rows, y 299
     * gives floor(100 - 99.67) = row 0, and y 0 gives row 100, which is clamped to 99.
     */
    public double getBlipmapData(float x, float y) {
        if (mData == null)
            return -9999;
        getLatLonFromScreen(x, y);
        int col = (int)Math.floor(x / ((double)nColsBlipmap / nColsData));
        int row = (int)Math.floor(nRowsData - y / ((double)nRowsBlipmap / nRowsData));
        Log.d("CONSOLE", "row : " + Integer.toString(row) + " Col :  " + Integer.toString(col));
        if (row < 0) row = 0;
        if (col < 0) col = 0;
        if (row > nRowsData-1) row = nRowsData-1;
        if (col > nColsData-1) col = nColsData-1;
        double value = mData[row][col];
        // For these two codes a stored zero is reported as -9999, the same value returned when no
        // grid is loaded.
        if (mParamCode.equals("zsfclclmask") && value == 0)
            value = -9999;
        if (mParamCode.equals("zblclmask") && value == 0)
            value = -9999;

        return value;
    }

    /**
     * The index is not checked and must lie within the arrays loaded by init.
     */
    public String getParamName(int index) {
        return mBlipmapNames[index];
    }
    public String getParamCode(int index) {
        return mBlipmapCodes[index];
    }
    public String getParamUm(int index) { return mBlipmapUm[index]; }

    /**
     * Each of these lookups returns 0 both for a match at index 0 and for no match, so callers
     * cannot tell the two apart.
     */
    public int getIndexFromName(String name) {
        int i = 0;
        for (String blipmapName : mBlipmapNames) {
            if (blipmapName.equals(name))
                return i;
            i++;
        }
        return 0;
    }
    public int getIndexFromTime(String time) {
        int i = 0;
        for (String blipmapTime : mBlipmapTimes) {
            if (blipmapTime.equals(time))
                return i;
            i++;
        }
        return 0;
    }
    public int getIndexFromCode(String code) {
        int i = 0;
        for (String blipmapCode : mBlipmapCodes) {
            if (blipmapCode.equals(code))
                return i;
            i++;
        }
        return 0;
    }

}
