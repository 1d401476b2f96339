/*
 * Holds the app's process-wide state in static fields: the map pin, the last location, the license
 * flag, the locale, a single Volley request queue, and string and drawable caches keyed by
 * caller-chosen strings. onCreate stores the context and builds the queue, then calls getDate,
 * which reads a URL resource and sends on that queue. getDate fetches the forecast date in the
 * background and keeps it in mRaspDate. findCurrentTimeIndex uses that date to pick the entry of a
 * time list nearest the current clock time, but only when the date is today. clearCache empties
 * every cache and the stored date, so the next getDate fetches again.
 */
package org.norretro.raspcucco;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.davemorrissey.labs.subscaleview.ImageViewState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class App extends Application {
    private static final String TAG = "myApp";
    private static Context mContext = null;
	private static boolean mLicensed = true;
	private static Locale mLocale;
    /**
     * Default pin used until setmPinCoords is called; latitude and longitude are kept in separate
     * fields.
     */
    private static double mPinLat = 43.357222;   //default pin position
    private static double mPinLon = 12.749444;

    /**
     * These caches are static, so they live as long as the process; only clearCache empties them.
     */
    private static HashMap<String, String> mWindCache = new HashMap<String, String>();
    private static HashMap<String, String> mBlipmapDataCache = new HashMap<String, String>();
    private static HashMap<String, Drawable> mBlipmapCache = new HashMap<String, Drawable>();
    private static HashMap<String, Drawable> mBlipmapLegendCache = new HashMap<String, Drawable>();
    private static HashMap<String, Drawable> mWindgramCache = new HashMap<String, Drawable>();
    private static HashMap<String, Drawable> mMultidayCache = new HashMap<String, Drawable>();
    private static HashMap<String, Drawable> mSynopticCache = new HashMap<String, Drawable>();
    private static HashMap<String, Drawable> mSoundingCache = new HashMap<String, Drawable>();
    private static HashMap<String, String> mViewStatus = new HashMap<String, String>();
    /**
     * Null means the date has not been parsed yet; getDate then sends a fetch instead of returning
     * early.
     */
    private static Date mRaspDate = null;
    private static boolean mDateOK = false;
    private static ImageViewState mBlipmapImageState = null;
    private static Location lastLocation = null;
    private static RequestQueue mRequestQueue = null;

    /**
     * Arguments come longitude first, matching the [lon, lat] order that getmPinCoord returns.
     */
    public static void setmPinCoords(double longitude, double latitude) {
        mPinLat = latitude;
        mPinLon = longitude;
    }

    public static double[] getmPinCoord() {
        // A new array is built on each call, with index 0 holding longitude and index 1 latitude,
        // so callers can modify it without touching the stored pin.
        double[] ret = new double[2];
        ret[0] = mPinLon;
        ret[1] = mPinLat;
        return ret;
    }

    /**
     * The one request queue of the app, made in onCreate; every request shares its threads.
     */
    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static void setLastLocation(Location location) {
        lastLocation = location;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /* complete App cleanup */
    public static void clearCache() {
        // Clearing the date makes the next getDate send a new request; the pin, location, blipmap
        // view state, license flag and locale are not reset here.
        mRaspDate = null;
        mWindCache.clear();
        mBlipmapDataCache.clear();
        mBlipmapCache.clear();
        mBlipmapLegendCache.clear();
        mWindgramCache.clear();
        mMultidayCache.clear();
        mSynopticCache.clear();
        mSoundingCache.clear();
        mViewStatus.clear();
     }

    public static ImageViewState getBlipmapViewState() {
        return mBlipmapImageState;
    }

    public static void setBlipmapViewState(ImageViewState state) {
        mBlipmapImageState = state;
    }

    public static String getWindCache(String key) {
        // An absent key yields null, and the other cache getters follow the same pattern.
        if (mWindCache.containsKey(key)) {
            return mWindCache.get(key);
        } else
            return null;
    }

    public static void setWindCache(String key, String val) {
        mWindCache.put(key, val);
    }


    public static Drawable getBlipmapCache(String key) {
        if (mBlipmapCache.containsKey(key)) {
            return mBlipmapCache.get(key);
        } else
            return null;
    }

    public static void setBlipmapCache(String key, Drawable val) {
        mBlipmapCache.put(key, val);
    }

    public static Drawable getSoundingCache(String key) {
        if (mSoundingCache.containsKey(key)) {
            return mSoundingCache.get(key);
        } else
            return null;
    }

    public static void setSoundingCache(String key, Drawable val) {
        mSoundingCache.put(key, val);
    }


    public static Drawable getBlipmapLegendCache(String key) {
        if (mBlipmapLegendCache.containsKey(key)) {
            return mBlipmapLegendCache.get(key);
        } else
            return null;
    }

    public static void setBlipmapLegendCache(String key, Drawable legend) {
        mBlipmapLegendCache.put(key, legend);
    }

    public static String getViewStatus(String key) {
        if (mViewStatus.containsKey(key)) {
            return mViewStatus.get(key);
        } else
            return null;
    }

    public static void setViewStatus(String key, String status) {
        mViewStatus.put(key, status);
    }

    public static void setSynopticCache(String key, Drawable val) {
        mSynopticCache.put(key, val);
    }


    public static Drawable getWindgramCache(String key) {
        if (mWindgramCache.containsKey(key)) {
            return mWindgramCache.get(key);
        } else
            return null;
    }

    public static void setWindgramCache(String key, Drawable val) {
        mWindgramCache.put(key, val);
    }

    public static String getBlipmapDataCache(String key) {
        if (mBlipmapDataCache.containsKey(key)) {
            return mBlipmapDataCache.get(key);
        } else
            return null;
    }

    public static void setBlipmapDataCache(String key, String val) {
        mBlipmapDataCache.put(key, val);
    }

    public static Drawable getMultidayCache(String key) {
        if (mMultidayCache.containsKey(key)) {
            return mMultidayCache.get(key);
        } else
            return null;
    }

    public static void setMultidayCache(String key, Drawable val) {
        mMultidayCache.put(key, val);
    }

    public static void setLicensed(boolean licensed) {
        mLicensed = licensed;
    }

    public static boolean getLicensed() {
        return mLicensed;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into a "raspcucco" folder under external storage,
     * naming it with the current milliseconds so that successive calls make new files. Returns a
     * file Uri, or null if any IOException occurs.
     */
    public static Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/raspcucco/", "raspcucco_" + System.currentTimeMillis() + ".jpg");
            // Creates the folder on first use; its return value is ignored, and a folder that
            // cannot be made surfaces as an IOException when the stream opens.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }


    /**
     * Same output as the Bitmap overload, but the bitmap is taken from the view's current
     * drawable.
     */
    public static Uri getLocalBitmapUri(ImageView imageView) {
        Uri imageUri = null;
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;

        if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof LayerDrawable) {
            // A LayerDrawable has no single backing bitmap, so all its layers are drawn, scaled to
            // fixed 800x800 bounds, onto a new ARGB_8888 bitmap.
            bmp = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888); // Create a new Bitmap with width and height
            drawable.setBounds(0, 0, 800, 800);
            Canvas canvas = new Canvas(bmp);
            drawable.draw(canvas);
        } else {
            // Any other drawable type, or no drawable at all, returns null without writing a file.
            return imageUri;
        }
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/raspcucco/", "raspcucco_" + System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            imageUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageUri;
    }

    public static void setRaspDate(Date date) {
        mRaspDate = date;
    }

    public static Date getRaspDate() {
        // Delegates to getDate, so a call made before the date is known also sends a fetch.
        return getDate();
    }

    public static boolean checkDate() {
        return true;
    }

    public static void setLocale(Locale locale) {
        mLocale = locale;
    }

    public static Locale getLocale() {
        return mLocale;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both must be set before getDate(), which reads the URL and sends on this queue.
        mContext = this;
        // Both the context and the queue must be set before getDate runs, because it reads the URL
        // resource and sends on this queue.
        mRequestQueue = Volley.newRequestQueue(this);

        getDate();
        // Installs a VM policy built with no detections, which replaces whatever VM policy was
        // active.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isSameDay(Date d1, Date d2) {
        // Both dates are formatted as yyyyMMdd in the default time zone, so any two times within
        // one calendar day match, while 23:59 and 00:01 of the next day do not.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(d1).equals(format.format(d2));
    }

    public static Date getDate() {

        // Once a date is stored, no network request is made.
        if (mRaspDate != null) {
            return mRaspDate;
        }

        RequestQueue queue = getRequestQueue();
        // The data file name is appended to the windgram_url string resource.
        String url = getContext().getResources().getString(R.string.windgram_url) + "/starshg.curr.1400lst.d2.data";
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The date sits on the second line of the response. It is taken from one
                        // character past the three-character "~Z~" marker up to one character
                        // before the last "~Z75~".
                        String lines[] = response.split("\n");
                        String dd = lines[1];
                        String dateStr = dd.substring(dd.indexOf("~Z~") + 4, dd.lastIndexOf("~Z75~") - 1);


                        // The first pattern expects an English month name; if parsing fails, the
                        // fallback expects a numeric month, and if both fail mRaspDate stays null.
                        SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy", Locale.ENGLISH);
                        try {
                            mRaspDate = format.parse(dateStr);
                        } catch (ParseException e) {
                            format = new SimpleDateFormat("EEE dd MM yyyy", Locale.ENGLISH);
                            try {
                                mRaspDate = format.parse(dateStr);
                            } catch (ParseException x) {
                                x.printStackTrace();
                            }

                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Add the request to the RequestQueue.
        stringRequest.setShouldCache(false);
        // Volley's cache is switched off just above, so each call reaches the server.
        queue.add(stringRequest);

        // The listener runs only after the response arrives. This therefore returns mRaspDate as
        // it stands now, which is null on the first call and the parsed date once a response has
        // been handled.
        return mRaspDate;
    }

    //find time index by date/hours computation
    public static int findCurrentTimeIndex(String[] times) {
        Date raspDate = getDate();
        Calendar calendar = Calendar.getInstance();

        // A missing date, or a date other than today, gives -1, meaning no entry is current.
        if ((raspDate == null) || !isSameDay(raspDate, calendar.getTime()))
            return -1;

        // The times are assumed evenly spaced "HH:mm" strings, and the index comes from linear
        // interpolation. For example, with {"10:00","11:00","12:00","13:00"} at 11:40, t=11.667,
        // t0=10, tN=13 and steps=3, so the step width is 1.0 and the index is 1.667, which rounds
        // to 2. An empty array throws at times[0].
        double t = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0;
        double t0 = Integer.valueOf(times[0].split(":")[0]) + Integer.valueOf(times[0].split(":")[1]) / 60.0 ;
        double tN = Integer.valueOf(times[times.length-1].split(":")[0]) + Integer.valueOf(times[times.length-1].split(":")[1]) / 60.0;
        int steps = times.length -1;
        double index = (t - t0) / ((tN - t0) / steps);
        // Half a step of tolerance is allowed at each end. At 09:20 the index is -0.667, which
        // gives -1, while at 09:45 it is -0.25, which rounds to 0. Above the last entry, any index
        // over length-0.5 gives -1.
        if (index < -0.5) {
            index = -1;
        } else if (index > times.length -1 +0.5) {
            index = -1;
        } else {
            // With a single entry, steps is 0 and the index is NaN. Both range checks are then
            // false and Math.round(NaN) returns 0, so that entry is chosen whenever the date is
            // today.
            index = Math.round(index);
            if (index < 0) index = 0;
            if (index > times.length -1) index = times.length -1;

        }

        return (int) index;
    }

}
