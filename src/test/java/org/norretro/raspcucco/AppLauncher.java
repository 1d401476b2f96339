package org.norretro.raspcucco;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start: launches the app in Robolectric as Android's launcher does (the real App, then
 * MainActivity with ACTION_MAIN) against the server replacement over a folder, prints what the
 * screen shows, then lets the licence check run and prints what happened.
 * Usage: AppLauncher <folder> [<user name> <email>]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * JUnit creates the test class itself, so the arguments reach it only through system
     * properties. With fewer than three arguments, for example a folder and a name alone, both
     * account properties are empty and no account is stored. The process exits with 0 when the
     * test passes and 1 otherwise.
     */
    public static void main(String[] args) {
        System.setProperty("launcher.folder", args[0]);
        System.setProperty("launcher.user", args.length > 2 ? args[1] : "");
        System.setProperty("launcher.email", args.length > 2 ? args[2] : "");
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubNetwork.start(new File(System.getProperty("launcher.folder")));
        // When the user is empty, the preferences hold no account when the activity starts.
        if (!System.getProperty("launcher.user").isEmpty())
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("UserName", System.getProperty("launcher.user"))
                    .putString("UserEmail", System.getProperty("launcher.email")).commit();
        // A device has an id and, here, a user who granted the location permission earlier.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App.getDate();
        // setup() takes the activity through create, start and resume until it is visible, as a
        // real launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Volley answers on its own threads and posts the results to the main looper. Each of the
        // 100 rounds runs whatever has been posted and then sleeps 20 ms, which gives the network
        // about two seconds, with no condition to stop earlier.
        letNetworkAnswer();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        Menu items = bar.getMenu();
        // The heading says whether the bar is hidden. Each item then follows with its title, and
        // the selected item gets a [checked] mark.
        StringBuilder line = new StringBuilder("Bottom bar" + (bar.getVisibility() == View.VISIBLE ? ":" : " (hidden):"));
        for (int i = 0; i < items.size(); i++)
            line.append(" ").append(items.getItem(i).getTitle()).append(items.getItem(i).isChecked() ? " [checked]" : "");
        System.out.println(line);
        System.out.println("Screen:");
        print(activity.getForegroundFragment().getView(), "  ");
        // The latest dialog created may already be closed, so it is printed only while it is
        // showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("-- 750 ms later: licence check --");
        // idleFor moves the looper's fake clock forward and runs everything posted for the next
        // 750 ms. The licence check is part of that delayed work, and its network answer is then
        // awaited as before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        letNetworkAnswer();
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Activity finishing: " + activity.isFinishing());
        System.out.println("Requests answered:");
        for (String request : server.getLog())
            System.out.println("  " + request);
        server.stop();
    }

    private static void letNetworkAnswer() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
     * children. Spinner and WebView are both ViewGroups, so they must be tested before the last
     * branch. Any other group is only descended into and never printed itself. Subclasses of
     * TextView, such as buttons, print as text under their own class name.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String name = view.getClass().getSimpleName();
        // A view without an id prints an empty id.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof Spinner)
            System.out.println(indent + name + " " + id + ": " + ((Spinner) view).getSelectedItem());
        else if (view instanceof TextView)
            System.out.println(indent + name + " " + id + ": \"" + ((TextView) view).getText() + "\"");
        else if (view instanceof ImageView)
            System.out.println(indent + name + " " + id + ": " + (((ImageView) view).getDrawable() != null ? "image" : "no image"));
        else if (view instanceof SubsamplingScaleImageView)
            System.out.println(indent + name + " " + id + ": " + (((SubsamplingScaleImageView) view).hasImage() ? "image" : "no image"));
        else if (view instanceof WebView)
            System.out.println(indent + name + " " + id + ": " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
