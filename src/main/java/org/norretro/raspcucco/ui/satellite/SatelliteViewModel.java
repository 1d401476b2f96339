/*
 * Downloads one remote image on an AsyncTask as soon as the view model is built, and exposes the
 * result through LiveData. mLoading goes true before the task starts and false when it ends. mText
 * receives the URL only after mDrawable has been set, so observers can read getDrawable when that
 * change arrives. When App.checkDate fails or the download throws, mText is left unchanged.
 */
package org.norretro.raspcucco.ui.satellite;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.norretro.raspcucco.App;

public class SatelliteViewModel extends ViewModel {

    private MutableLiveData<String> mText;
    private MutableLiveData<Boolean> mLoading;
    private Drawable mDrawable = null;

    public Drawable getDrawable(){
        return mDrawable;
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public SatelliteViewModel() {
        mText = new MutableLiveData<>();
        mLoading = new MutableLiveData<>();

        try{
            // Set before execute, so the spinner shows for the whole download.
            mLoading.setValue(true);
            DownloadImageAsyncTask task = new DownloadImageAsyncTask();
            task.execute("https://www.sat24.com/image.ashx?country=it&type=loop&sat=vis");
        }
        catch (Exception exc) {
            Log.e("RaspCucco", "exception", exc);
        }
    }

    private class DownloadImageAsyncTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPostExecute(String result) {

            mLoading.setValue(false);

            // An empty result marks a skipped or failed download. mText then keeps its old value,
            // and the fragment keeps its current image.
            if (!result.equals(""))
                mText.setValue(result);
        }

        protected String doInBackground(String... url)
        {
            try
            {
                if (!App.checkDate())
                    return "";

                InputStream bitmapData = (InputStream) new URL(url[0]).getContent();
                // mDrawable is filled before the URL is returned, so it is ready when
                // onPostExecute publishes the URL.
                mDrawable = Drawable.createFromStream(bitmapData, url[0]);
                bitmapData.close();

                return url[0];
            }


            catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public LiveData<String> getText() {
        return mText;
    }
}
