/*
 * Downloads one webcam image in the background as soon as the view model is created. The
 * constructor raises the loading flag and starts a download task. The task's background step reads
 * the image into mDrawable and returns the source URL. Its completion step then clears the loading
 * flag and, on success, posts that URL to the text LiveData. A text change therefore arrives only
 * after getDrawable() has an image to return.
 */
package org.norretro.raspcucco.ui.webcam1;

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

public class Webcam1ViewModel extends ViewModel {
    private MutableLiveData<String> mText;
    private Drawable mDrawable;
    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();
    public Drawable getDrawable() {return mDrawable;}
    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public Webcam1ViewModel() {
        mText = new MutableLiveData<>();

        try {
            // The flag goes up before the task starts, so an observer sees loading=true even if
            // the download finishes very quickly.
            mLoading.setValue(true);

            DownloadImageAsyncTask downloadImage = new DownloadImageAsyncTask();
            downloadImage.execute("https://www.webcam-host.example/webcam/raspi2php.php");

        } catch (Exception e) {
            Log.e("RaspCucco", "exception", e);
        }

    }

    public LiveData<String> getText() {
        return mText;
    }

    private class DownloadImageAsyncTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPostExecute(String result) {
            mLoading.setValue(false);
            // An empty result means the date check refused the download or the read failed, so
            // only the loading flag changes.
            if(! result.equals("")) {
                mText.setValue(result);
            }
        }


        @Override
        protected String doInBackground(String... strings) {
            try {
                if (! App.checkDate()) return "";

                URL url = new URL(strings[0]);

                InputStream in = (InputStream) url.getContent();

                mDrawable = Drawable.createFromStream(in, strings[0]);
                in.close();

                // The URL is returned in place of the image so that onPostExecute gets a non-empty
                // success marker; the image itself travels through mDrawable.
                return strings[0];
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

    }
}
