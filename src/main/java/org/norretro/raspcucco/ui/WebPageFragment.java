package org.norretro.raspcucco.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import org.norretro.raspcucco.App;

/**
 * Shows the web page named by a string resource in a WebView; share() sends a capture of the
 * screen, as WindFragment does.
 */
public class WebPageFragment extends Fragment {

    private final int mUrlId;

    public WebPageFragment(int urlId) {
        mUrlId = urlId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the view instead of in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(mUrlId));
        return webView;
    }

    public void share() {
        View vg = getActivity().getWindow().getDecorView().getRootView();
        vg.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(vg.getDrawingCache());
        vg.setDrawingCacheEnabled(false);

        Uri uri = App.getLocalBitmapUri(bmp);
        if (uri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }
}
