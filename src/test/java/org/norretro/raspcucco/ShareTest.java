/*
 * Tests that sharing from the menu sends the shown view as a JPEG. Each test launches, waits for
 * its view's content and then calls share. That helper grants storage permission, expects a
 * chooser wrapping a SEND intent, and checks that the file is non-empty and sits in the raspcucco
 * folder of external storage. The last test skips the grant and expects a permission request
 * instead.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ShareTest extends AppTestBase {

    /** Shares the shown view from the menu and returns the shared file. */
    private File share() {
        // The permission is granted first. Without it the menu item requests the permission
        // instead of sharing, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The file's location is read from the stream URI's path.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "raspcucco"), file.getParentFile());
        assertTrue(file.length() > 0);
        return file;
    }

    @Test
    public void windgramSharesItsImage() throws Exception {
        serve(FCST + "windgram.montecucco.png", png(40, 30));
        storeAccount();
        launch();
        // Waiting for width 40 makes sure the served image, not some other drawable, is the one
        // being shared.
        waitFor(() -> ((ImageView) view(R.id.imageView)).getDrawable().getIntrinsicWidth() == 40);
        share();
    }

    @Test
    public void blipmapSharesTheOverlay() throws Exception {
        serve(FCST + "wstar.curr.1200lst.d2.body.png", png(600, 597));
        storeAccount();
        launch();
        open(R.id.nav_blipmap);
        // The blipmap is cached under its layer name and time, and the cached image is what gets
        // shared.
        waitFor(() -> App.getBlipmapCache("wstar_12:00") != null);
        share();
    }

    @Test
    public void windSharesACaptureOfTheScreen() {
        storeAccount();
        launch();
        open(R.id.nav_wind);
        // The wind view is a WebView, so sharing works from a capture of the screen.
        assertTrue(shown().getView().findViewById(R.id.webView) instanceof WebView);
        share();
    }

    @Test
    public void sharingAsksForTheStoragePermission() throws Exception {
        serve(FCST + "windgram.montecucco.png", png(40, 30));
        storeAccount();
        launch();
        // The share runs once the windgram is cached, without a granted permission. The result is
        // a request for the storage permission with the activity's request code.
        waitFor(() -> App.getWindgramCache("Monte Cucco") != null);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(MainActivity.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
