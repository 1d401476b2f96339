/*
 * Robolectric tests of MainActivity's start-up and menu behaviour. The tests cover the account
 * gate, the bottom bar built from stored view codes, the start view, and topic subscriptions as
 * the log reports them. They also cover the server message dialog, the last known location, the
 * delayed licence POST, the immediate update flow, the menu items, Back handling and the store
 * links. Settings are written to the default SharedPreferences before launch, and a relaunch is
 * how each test makes the activity read them again.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.junit.Test;
import org.norretro.raspcucco.ui.account.AccountFragment;
import org.norretro.raspcucco.ui.settings.SettingsFragment;
import org.norretro.raspcucco.ui.synoptic.SynopticFragment;
import org.norretro.raspcucco.ui.windgram.WindgramFragment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import stubserver.StubServer;

public class MainActivityTest extends AppTestBase {

    /**
     * Returns the same default preferences store that the app reads its settings from.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Appends each menu title, then a star if that item is checked, then a semicolon, giving for
     * example "Windgram*;Blipmap;".
     */
    private String barTitles() {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? "*" : "").append(";");
        return titles.toString();
    }

    @Test
    public void firstRunShowsOnlyTheAccountScreenUntilNameAndEmailAreSaved() {
        launch();
        // With no stored account, only the account fragment shows and the bottom bar is gone.
        assertTrue(shown() instanceof AccountFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());

        ((EditText) view(R.id.editTextName)).setText("Mario");
        click(R.id.buttonSave);
        // A name alone is refused with a toast. Nothing is saved and the activity stays open.
        assertEquals(activity.getString(R.string.str_account_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("UserName"));
        assertFalse(activity.isFinishing());

        ((EditText) view(R.id.editTextEmail)).setText("mario@example.org");
        click(R.id.buttonSave);
        assertEquals("Mario", prefs().getString("UserName", ""));
        assertEquals("mario@example.org", prefs().getString("UserEmail", ""));
        // Saving both fields finishes the activity and starts it again with ACTION_MAIN.
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_MAIN, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bottomBarHoldsFiveViewsInCodeOrder() {
        storeAccount();
        launch();
        assertEquals("Windgram*;Blipmap;Sounding;Wind;Satellite;", barTitles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());

        // Three chosen: padded with the first codes not chosen.
        prefs().edit().putStringSet("multi_select_bottom_bar", new HashSet<>(Arrays.asList("12", "5", "7"))).commit();
        launch();
        assertEquals("Windgram*;Blipmap;Radar;Synoptic;Webcam 2;", barTitles());

        // Seven chosen: clipped to five.
        prefs().edit().putStringSet("multi_select_bottom_bar", new HashSet<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6"))).commit();
        launch();
        // Of seven chosen codes only five reach the bar.
        assertEquals(5, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu().size());
    }

    @Test
    public void startViewFollowsDefaultViewAndAViewOutsideTheBarChecksNone() {
        storeAccount();
        // Code "12" opens the synoptic view. That view is not on the default bar, so no title
        // carries a star.
        prefs().edit().putString("default_view", "12").commit();
        launch();
        assertTrue(shown() instanceof SynopticFragment);
        assertEquals("Windgram;Blipmap;Sounding;Wind;Satellite;", barTitles());
    }

    @Test
    public void topicsFollowTheirSwitches() {
        storeAccount();
        // Only the good switch is turned off. The log must show general and processing subscribed
        // and good unsubscribed, with the messages matched as they stand.
        prefs().edit().putBoolean("switch_preference_good", false).commit();
        ShadowLog.clear();
        launch();
        // Joins every message logged under that tag so that substring checks can run across all of
        // them.
        String log = ShadowLog.getLogsForTag("myMainActivity").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log.contains(" OK inscrito general"));
        assertTrue(log.contains(" OK inscrito processing"));
        assertTrue(log.contains(" OK disinsritto good"));
    }

    @Test
    public void aNewMessageIsShownOnceAndTheMenuShowsItAgain() throws Exception {
        storeAccount();
        launch();
        // Nothing is served yet, so waiting for the request and then idling gives any dialog the
        // chance to appear. None must appear.
        waitFor(() -> requested(CLUB + "message.txt"));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once text is served, a relaunch shows it in a dialog titled with the information string.
        serve(CLUB + "message.txt", "Volo libero: è aperto");
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Volo libero: è aperto", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.str_information), shadowOf(dialog).getTitle().toString());

        ShadowAlertDialog.reset();
        // Remembers the log size so that only requests made after this relaunch are searched.
        int answered = server.getLog().size();
        launch();
        waitFor(() -> server.getLog().stream().skip(answered).anyMatch(l -> l.contains("message.txt")));
        idle();
        // The same message is not shown twice.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The last-message menu item shows the message again, whether or not it has been seen.
        shadowOf(activity).clickMenuItem(R.id.action_lastmsg);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void theDevicesLastKnownLocationReachesApp() {
        storeAccount();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.3);
        location.setLongitude(12.7);
        location.setTime(1000);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The location is simulated before launch, so App receives it during start-up.
        shadowOf(manager).simulateLocation(location);
        launch();
        assertEquals(43.3, App.getLastLocation().getLatitude(), 1e-9);
        assertEquals(12.7, App.getLastLocation().getLongitude(), 1e-9);
    }

    @Test
    public void theLicenceRefusalClosesTheActivity750msAfterStart() {
        storeAccount();
        launch();
        // At 700 ms no licence request has gone out. At 750 ms the POST is sent and the refusal
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(requested(CLUB + "api/checkLicense.php"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor(() -> activity.isFinishing());
        // The POST body is form-encoded, so the @ in the email appears as %40.
        String request = server.getLog().stream().filter(l -> l.startsWith("POST")).findFirst().get();
        assertTrue(request.contains("user=Mario"));
        assertTrue(request.contains("email=mario%40example.org"));
        assertTrue(request.contains("version=1.41"));
        // The toast shows the refusal text exactly as the stub server sends it.
        assertEquals(StubServer.REFUSAL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAvailableUpdateStartsTheImmediateUpdateFlow() {
        storeAccount();
        launch();
        // With no update available, no activity is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The stubbed factory now reports an update, so the next launch starts the store page for
        // a result with the update request code.
        AppUpdateManagerFactory.setUpdateAvailable(true);
        launch();
        ShadowActivity.IntentForResult update = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.MY_REQUEST_UPDATE_CODE, update.requestCode);
        assertEquals("market://details?id=org.norretro.raspcucco", update.intent.getDataString());
    }

    @Test
    public void menuItems() {
        storeAccount();
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_version);
        // The version dialog shows the version name followed by the build type.
        assertEquals("1.41 release", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.flying-club.example/site/"));

        // The menu item id is used as it stands. It opens the same market page as the update flow.
        shadowOf(activity).clickMenuItem(R.id.action_apdate);
        assertEquals("market://details?id=org.norretro.raspcucco", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void backClosesFromAViewAndReturnsFromSettings() {
        storeAccount();
        launch();
        // Back from a view finishes the activity and clears the stored status of that view.
        App.setViewStatus("windgram", "Gubbio");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(App.getViewStatus("windgram"));

        // The licence refusal closes this one too once its check has run, 750 ms after the
        // start, so the shown view tells that Back returned from settings.
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        activity.onBackPressed();
        idle();
        // Back from settings returns to the start view rather than closing the activity.
        assertTrue(shown() instanceof WindgramFragment);
    }

    @Test
    public void aPlaystoreLaunchOpensTheStorePageFirst() {
        storeAccount();
        // An intent with the "playstore" action opens the store page before anything else.
        activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, new Intent("playstore")).setup().get();
        assertEquals("market://details?id=org.norretro.raspcucco", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAStoreAppTheStoresWebPageOpens() {
        String page = "https://play.google.com/store/apps/details?id=org.norretro.raspcucco";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the https page has a handler. With checkActivities on, Robolectric throws
        // ActivityNotFoundException for the market intent, so the app falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        storeAccount();
        activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, new Intent("playstore")).setup().get();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());

        // The update menu item falls back to the same web page.
        shadowOf(activity).clickMenuItem(R.id.action_apdate);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
