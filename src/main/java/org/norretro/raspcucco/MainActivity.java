/*
 * Hosts the app's single activity. It applies the saved locale and requires a stored user name and
 * email before doing anything else. It then wires drawer, toolbar and a five-item bottom bar to
 * one NavController, sets push topic subscriptions and opens the saved default view. Startup also
 * checks for a Play update, stores the last device location in App, and 750 ms later posts device,
 * user and location data to a license endpoint, closing the activity on a negative answer or any
 * failure. A server text message is shown when its CRC32 differs from the stored one.
 */
package org.norretro.raspcucco;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;
import org.norretro.raspcucco.ui.blipmap.BlipmapFragment;
import org.norretro.raspcucco.ui.multiday.MultidayFragment;
import org.norretro.raspcucco.ui.radar.RadarFragment;
import org.norretro.raspcucco.ui.satellite.SatelliteFragment;
import org.norretro.raspcucco.ui.sounding.SoundingFragment;
import org.norretro.raspcucco.ui.station.Station1Fragment;
import org.norretro.raspcucco.ui.station.Station2Fragment;
import org.norretro.raspcucco.ui.station.Station3Fragment;
import org.norretro.raspcucco.ui.synoptic.SynopticFragment;
import org.norretro.raspcucco.ui.webcam1.Webcam1Fragment;
import org.norretro.raspcucco.ui.webcam2.Webcam2Fragment;
import org.norretro.raspcucco.ui.wind.WindFragment;
import org.norretro.raspcucco.ui.windgram.WindgramFragment;

public class MainActivity extends AppCompatActivity
{
    /**
     * Request code passed with the fine-location permission request in checkLocationPermition.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Request code passed with the write-storage permission request in checkStoragePermition.
     */
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Request code handed to startUpdateFlowForResult for the immediate Play update flow.
     */
    public static final int MY_REQUEST_UPDATE_CODE = 3;
    private static final String TAG = "myMainActivity";
    /**
     * Lists every top-level destination, so those show the drawer icon instead of an Up arrow;
     * built in onCreate and reused by onSupportNavigateUp.
     */
    private AppBarConfiguration mAppBarConfiguration;
    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;
    private NavController mNavController;
    /**
     * Bottom-bar view codes as strings; loadNavigation pads or clips it toward five entries, and
     * the destination listener reads it on every navigation.
     */
    private String[] mSelectedBottomBar;
    /**
     * Read from preferences in onCreate; an empty value sends the user to the account screen, and
     * checkLicenze posts it.
     */
    private String mUserName = "";
    private String mUserEmail = "";
    /**
     * View_names labels; a label's position is compared against bar codes, so position i stands
     * for code i.
     */
    private String[] mViewNames;
    /**
     * Recreated on each getLastLocation call.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private int requestCode;
    private int[] grantResults;

    /**
     * Fragments shown by a NavHostFragment live in its child manager, and the first child is taken
     * as the visible destination. Returns null only when the host fragment itself is not found.
     */
    @Nullable
    public Fragment getForegroundFragment() {
        Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return navHostFragment == null ? null : navHostFragment.getChildFragmentManager().getFragments().get(0);
    }

    @Override
    public void onBackPressed()
    {
        // From any destination except settings, back clears App's cache and closes the activity
        // instead of popping the navigation stack; only settings goes through the normal back
        // handling.
        if (mNavController.getCurrentDestination().getId() != R.id.nav_settings) {
            App.clearCache();
            finish();
        } else
            super.onBackPressed();
    }

    /**
     * Relaunches with the same intent, so its action and extras are reused; the new instance runs
     * onCreate again, reapplying locale and navigation.
     */
    public void restart()
    {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Wires drawer, toolbar and bottom bar to the NavController, builds the bottom bar from
     * preferences, applies topic subscriptions, navigates to the default view and finally shows
     * the server message if it changed. Each call clears the bottom menu but registers one more
     * destination listener.
     */
    public void loadNavigation()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        NavigationUI.setupActionBarWithNavController(this, mNavController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(mNavigationView, mNavController);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.getMenu().clear();

        // getStringSet gives null when the user has never saved a choice, which selects
        // View_values_default.
        Set<String> viewSet = sharedPref.getStringSet("multi_select_bottom_bar", null);
        if (viewSet == null)
        {
            mSelectedBottomBar = getResources().getStringArray(R.array.View_values_default);
        } else
            mSelectedBottomBar = viewSet.toArray(new String[viewSet.size()]);

        // A short selection is padded with the first View_codes not yet chosen, in resource order.
        // For example, selection {"1","4"} with View_codes starting "0","1","2","3": r starts at 3
        // and the loop appends "0","2","3". The loop also stops at the end of View_codes even if r
        // is not zero.
        int viewCount = getResources().getStringArray(R.array.View_codes).length;
        if (mSelectedBottomBar.length < 5)
        {
            int r = 5 - mSelectedBottomBar.length;
            for (int i = 0; ((i < viewCount) && (r != 0)); i++)
            {
                String s = getResources().getStringArray(R.array.View_codes)[i];
                if (!Arrays.asList(mSelectedBottomBar).contains(s))
                {
                    mSelectedBottomBar = addToArray(mSelectedBottomBar, s);
                    r--;
                }
            }
        }
        // A Set has no defined order, so which five codes survive the clip depends on its
        // iteration order.
        if (mSelectedBottomBar.length > 5)
        {
            mSelectedBottomBar = clipToFive(mSelectedBottomBar);
        }

        // Items are added in fixed code order 0 to 12, all with order 0, so the bar shows them in
        // this sequence whatever order the selection had. A code outside 0 to 12 adds nothing.
        if (Arrays.asList(mSelectedBottomBar).contains("0"))
            bottomNav.getMenu().add(0, R.id.nav_windgram, 0, getResources().getString(R.string.menu_windgram)).setIcon(R.drawable.ic_menu_windgram);
        if (Arrays.asList(mSelectedBottomBar).contains("1"))
            bottomNav.getMenu().add(0, R.id.nav_blipmap, 0, getResources().getString(R.string.menu_blipmap)).setIcon(R.drawable.ic_menu_blipmap);
        if (Arrays.asList(mSelectedBottomBar).contains("2"))
            bottomNav.getMenu().add(0, R.id.nav_sounding, 0, getResources().getString(R.string.menu_soundings)).setIcon(R.drawable.ic_menu_sounding);
        if (Arrays.asList(mSelectedBottomBar).contains("3"))
            bottomNav.getMenu().add(0, R.id.nav_multiday, 0, getResources().getString(R.string.menu_multiday)).setIcon(R.drawable.ic_menu_multiday);
        if (Arrays.asList(mSelectedBottomBar).contains("4"))
            bottomNav.getMenu().add(0, R.id.nav_wind, 0, getResources().getString(R.string.menu_wind)).setIcon(R.drawable.ic_menu_wind);
        if (Arrays.asList(mSelectedBottomBar).contains("5"))
            bottomNav.getMenu().add(0, R.id.nav_radar, 0, getResources().getString(R.string.menu_radar)).setIcon(R.drawable.ic_menu_radar);
        if (Arrays.asList(mSelectedBottomBar).contains("6"))
            bottomNav.getMenu().add(0, R.id.nav_satellite, 0, getResources().getString(R.string.menu_satellite)).setIcon(R.drawable.ic_menu_satellite);
        if (Arrays.asList(mSelectedBottomBar).contains("7"))
            bottomNav.getMenu().add(0, R.id.nav_synoptic, 0, getResources().getString(R.string.menu_synoptic)).setIcon(R.drawable.ic_menu_synoptic);
        if (Arrays.asList(mSelectedBottomBar).contains("8"))
            bottomNav.getMenu().add(0, R.id.nav_antenne, 0, getResources().getString(R.string.menu_antenne)).setIcon(R.drawable.ic_menu_station);
        if (Arrays.asList(mSelectedBottomBar).contains("9"))
            bottomNav.getMenu().add(0, R.id.nav_top, 0, getResources().getString(R.string.menu_top)).setIcon(R.drawable.ic_menu_station);
        if (Arrays.asList(mSelectedBottomBar).contains("10"))
            bottomNav.getMenu().add(0, R.id.nav_para, 0, getResources().getString(R.string.menu_para)).setIcon(R.drawable.ic_menu_station);
        if (Arrays.asList(mSelectedBottomBar).contains("11"))
            bottomNav.getMenu().add(0, R.id.nav_webcam1, 0, getResources().getString(R.string.menu_webcam1)).setIcon(R.drawable.ic_menu_camera);
        if (Arrays.asList(mSelectedBottomBar).contains("12"))
            bottomNav.getMenu().add(0, R.id.nav_webcam2, 0, getResources().getString(R.string.menu_webcam2)).setIcon(R.drawable.ic_menu_camera);

        // Hooking the bar after its items exist lets a tap navigate to the destination with the
        // same id as the item.
        NavigationUI.setupWithNavController(bottomNav, mNavController);
        mNavController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener()
        {
            @Override
            public void onDestinationChanged(@NonNull NavController navController, @NonNull NavDestination destination, @Nullable Bundle arguments)
            {
                // The label is read as a String; it is compared with View_names entries to find
                // the view's code.
                String viewLabel = (String) destination.getLabel();
                // A label not found in View_names gives "-1", which never matches a bar code, so
                // such views take the unchecking branch.
                String viewIdx = findIndexFromLabel(viewLabel);
                // Views not in the bottom bar leave no bottom item checked
                if (!Arrays.asList(mSelectedBottomBar).contains(viewIdx))
                {
                    // While group 0 is exclusive an item can't be left unchecked, so exclusivity
                    // is dropped, every item cleared, and exclusivity restored.
                    bottomNav.getMenu().setGroupCheckable(0, true, false);
                    for (int i = 0; i < bottomNav.getMenu().size(); i++)
                    {
                        bottomNav.getMenu().getItem(i).setChecked(false);
                    }
                    bottomNav.getMenu().setGroupCheckable(0, true, true);
                } else bottomNav.setVisibility(View.VISIBLE);
            }
        });

        // The general topic is always subscribed. The other three follow their switches, which
        // default to true, and a false switch unsubscribes on every call.
        subscribeToTopic(getString(R.string.topic_general), true);

        Boolean prefPrc = sharedPref.getBoolean("switch_preference_processing", true);
        subscribeToTopic(getString(R.string.topic_processing), prefPrc);

        Boolean prefGood = sharedPref.getBoolean("switch_preference_good", true);
        subscribeToTopic(getString(R.string.topic_good), prefGood);

        Boolean prefVer = sharedPref.getBoolean("switch_preference_new_versione", true);
        subscribeToTopic(getString(R.string.topic_new), prefVer);

        // These default_view codes follow their own order, not the bottom-bar codes: here 7 is
        // nav_antenne and 12 is nav_synoptic. An unmatched value leaves navigation where it is.
        String list = sharedPref.getString("default_view", "0");
        Log.d(TAG, list);

        if (list.equals("0"))
            mNavController.navigate(R.id.nav_windgram);
        if (list.equals("1"))
            mNavController.navigate(R.id.nav_blipmap);
        if (list.equals("2"))
            mNavController.navigate(R.id.nav_sounding);
        if (list.equals("3"))
            mNavController.navigate(R.id.nav_multiday);
        if (list.equals("4"))
            mNavController.navigate(R.id.nav_wind);
        if (list.equals("5"))
            mNavController.navigate(R.id.nav_radar);
        if (list.equals("6"))
            mNavController.navigate(R.id.nav_satellite);
        if (list.equals("7"))
            mNavController.navigate(R.id.nav_antenne);
        if (list.equals("8"))
            mNavController.navigate(R.id.nav_top);
        if (list.equals("9"))
            mNavController.navigate(R.id.nav_para);
        if (list.equals("10"))
            mNavController.navigate(R.id.nav_webcam1);
        if (list.equals("11"))
            mNavController.navigate(R.id.nav_webcam2);
        if (list.equals("12"))
            mNavController.navigate(R.id.nav_synoptic);

        // false means the dialog appears only when the message text changed since it was last
        // recorded.
        showMessage(false);
    }

    /**
     * Fetches the server message through the shared App queue, with caching off so each call
     * reaches the network. always forces the dialog, as the last-message menu item does. Network
     * errors are ignored silently.
     */
    private void showMessage(boolean always)
    {
        String strURL = "https://www.flying-club.example/RasCucco/message.txt";
        RequestQueue queue = App.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.GET, strURL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(@NonNull String rspns)
                    {
                        try
                        {
                            // Encoding each char as ISO-8859-1 bytes and decoding those bytes as
                            // UTF-8 reinterprets text that was read as Latin-1 but sent as UTF-8.
                            // Spaces round-trip through '+'.
                            rspns = URLDecoder.decode(URLEncoder.encode(rspns, "iso8859-1"), "UTF-8");
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }

                        // The checksum covers the decoded text in the platform default charset;
                        // identical text gives an identical value, so a repeated message is
                        // skipped.
                        CRC32 crc = new CRC32();
                        crc.update(rspns.getBytes());

                        long crcValue = crc.getValue();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        // With nothing stored the value reads as 0.
                        long storedCrcValue = preferences.getLong("crc", 0);


                        // Show the message only when it changed, unless forced
                        if ((storedCrcValue != crcValue) || always)
                        {

                            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                            alertDialog.setTitle(MainActivity.this.getString(R.string.str_information));
                            alertDialog.setMessage(rspns);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            // The checksum is saved after showing, so a forced show also records
                            // the current message as seen.
                            preferences.edit().putLong("crc", crcValue).apply();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
                });

        // A cached reply could hide a changed message, which would then never differ from the
        // stored checksum.
        request.setShouldCache(false);
        queue.add(request);

    }

    /**
     * Returns the position of lbl in View_names as a string, for example "2" for the third entry,
     * and "-1" when nothing matches.
     */
    private String findIndexFromLabel(String lbl)
    {
        // A null label never equals an entry and so yields "-1".
        for (int i = 0; i < mViewNames.length; i++)
        {
            if (mViewNames[i].equals(lbl))
            {
                return String.valueOf(i);
            }
        }
        return String.valueOf(-1);
    }


    /**
     * Needs either fine or coarse location; without both it toasts and returns. The result arrives
     * asynchronously and is stored in App only when non-null, where checkLicenze later reads it.
     * The listener is tied to this activity, so it stops when the activity stops.
     */
    public void getLastLocation()
    {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            return;
        }
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>()
        {
            @Override
            public void onSuccess(Location location)
            {
                if (location != null)
                {
                    App.setLastLocation(location);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The locale is applied before setContentView, so the layout and strings load in the
        // chosen language; "android" keeps the current locale.
        setLocale(preferences.getString("locale", "android"));

        // Loaded here because the destination listener set in loadNavigation reads it.
        mViewNames = getResources().getStringArray(R.array.View_names);

        // A "playstore" action opens the store listing, falling back to the web page when no app
        // handles the market scheme; setup still continues afterward.
        if (getIntent().getAction().equals("playstore"))
        {
            Toast.makeText(this, "playstore", Toast.LENGTH_SHORT).show();

            Intent intent;
            try
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.norretro.raspcucco"));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe)
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.norretro.raspcucco"));
                startActivity(intent);
            }
        }
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);

        // Every destination here is top-level; nav_account is not among them.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_windgram, R.id.nav_blipmap, R.id.nav_sounding,
                R.id.nav_multiday, R.id.nav_wind, R.id.nav_satellite,
                R.id.nav_radar, R.id.nav_synoptic, R.id.nav_antenne, R.id.nav_top,
                R.id.nav_para, R.id.nav_webcam1, R.id.nav_webcam2, R.id.nav_settings)
                .setDrawerLayout(mDrawer)
                .build();

        // The lookup must follow setContentView, since the host fragment comes from the layout.
        mNavController = Navigation.findNavController(this, R.id.nav_host_fragment);

        mUserName = preferences.getString("UserName", "");
        mUserEmail = preferences.getString("UserEmail", "");

        // Without a stored name or email only the account screen opens; permissions, location,
        // bottom bar, update check and license check are all skipped on this launch.
        if (mUserName.equals("") || mUserEmail.equals(""))
            mNavController.navigate(R.id.nav_account);
        else
        {
            // The permission request is asynchronous, so getLastLocation runs before the user
            // answers and on a first launch finds no grant.
            checkLocationPermition();
            getLastLocation();

            loadNavigation();

            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>()
                    {
                        @Override
                        public void onSuccess(AppUpdateInfo appUpdateInfo)
                        {
                            // Only an update that Play allows as immediate starts the full-screen
                            // flow, tagged with MY_REQUEST_UPDATE_CODE.
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                            {
                                try
                                {
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, MY_REQUEST_UPDATE_CODE);

                                } catch (IntentSender.SendIntentException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

            // The license check runs 750 ms later on the main thread; by then getLastLocation's
            // callback may have stored a location, otherwise placeholder coordinates are sent.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    checkLicenze();
                }
            }, 750);

        }
    }

    /**
     * Changes the locale of this activity's resources and publishes it to App. Views already
     * inflated keep their old strings until restart reloads them.
     */
    public void setLocale(String localeName)
    {
        Locale locale;
        if (localeName.equals("android"))
            locale = getResources().getConfiguration().locale;
        else
            locale = new Locale(localeName);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
        App.setLocale(locale);
    }


    /**
     * Collects version name, messaging instance token, ANDROID_ID, maker, model, user, email,
     * local time and last location, then POSTs them as form fields. The activity closes when the
     * reply's isLicensed is "0", when isLicensed or reason is missing, when the reply isn't JSON,
     * or when the request fails; any other isLicensed value leaves it open. A failed token fetch
     * only logs and skips the check.
     */
    public void checkLicenze()
    {
        String version = "";
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // A final copy lets getParams read it; an unknown package leaves it empty.
        final String appVersion = version;

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task)
                    {
                        if (!task.isSuccessful())
                        {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        final String token = task.getResult().getToken();

                        final String android_id = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                        Date c = Calendar.getInstance().getTime();
                        // Day and time fields are two digits, the month has no padding, using the
                        // default locale and time zone.
                        SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
                        final String strDate = df.format(c);

                        /* Location */
                        Location loc = App.getLastLocation();
                        double lat, lon, alt;
                        // -9999 marks a missing location; formatted, each of lat, lon and alt
                        // becomes "-9999.000000".
                        lat = lon = alt = -9999;
                        if (loc != null)
                        {
                            lat = loc.getLatitude();
                            lon = loc.getLongitude();
                            alt = loc.getAltitude();
                        }
                        // Locale.US forces a dot as decimal separator whatever the app locale, so
                        // 45.5 becomes "45.500000".
                        final String strlat = String.format(Locale.US, "%.6f", lat);
                        final String strlon = String.format(Locale.US, "%.6f", lon);
                        final String stralt = String.format(Locale.US, "%.6f", alt);

                        final String manufacturer = Build.MANUFACTURER;
                        final String model = Build.MODEL;

                        // A fresh queue per check, unlike the shared App queue used by
                        // showMessage.
                        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
                        final StringRequest request = new StringRequest(Request.Method.POST, "https://www.flying-club.example/RasCucco/api/checkLicense.php",
                                new Response.Listener<String>()
                                {
                                    @Override
                                    public void onResponse(String response)
                                    {
                                        try
                                        {
                                            JSONObject object = new JSONObject(response);
                                            String isLicensed = object.getString("isLicensed");
                                            String reason = object.getString("reason");

                                            // Only "0" denies access; the server's reason text is
                                            // shown before closing.
                                            if (isLicensed.equals("0"))
                                            {
                                                Toast.makeText(MainActivity.this, reason, Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        } catch (JSONException e)
                                        {
                                            // A malformed reply or missing key also closes the
                                            // activity.
                                            finish();
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        // Any network or HTTP error closes the activity as well.
                                        Log.d("myMainActivity", error.toString());
                                        Toast.makeText(MainActivity.this, "Connecction ERROR", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                })
                        {
                            @Override
                            protected Map<String, String> getParams()
                            {
                                Map<String, String> params = new HashMap<>();
                                params.put("android_id", android_id);
                                params.put("token", token);
                                params.put("manufacturer", manufacturer);
                                params.put("model", model);
                                params.put("user", mUserName);
                                params.put("email", mUserEmail);
                                params.put("date", strDate);
                                params.put("version", appVersion);
                                params.put("lat", strlat);
                                params.put("lon", strlon);
                                params.put("alt", stralt);
                                return params;
                            }
                        };
                        queue.add(request);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // MenuBuilder is the AppCompat menu class, and only through it can overflow items show
        // their icons.
        getMenuInflater().inflate(R.menu.main, menu);
        if (menu instanceof MenuBuilder)
        {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        // Menu titles in white
        final int size = menu.size();
        // Each title is wrapped in a span coloring its whole length white.
        for (int i = 0; i < size; i++)
        {
            MenuItem item = menu.getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
            item.setTitle(s);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_share:
                // The permission request does not wait for an answer; share runs straight after
                // it.
                checkStoragePermition();
                Fragment fragment = getForegroundFragment();
                // Dispatch compares the fragment's full class name; a foreground fragment not
                // listed here makes the share item do nothing.
                if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.windgram.WindgramFragment"))
                {
                    WindgramFragment windgramFragment = (WindgramFragment) fragment;
                    windgramFragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.blipmap.BlipmapFragment"))
                {
                    BlipmapFragment blipmapFragment = (BlipmapFragment) fragment;
                    blipmapFragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.sounding.SoundingFragment"))
                {
                    SoundingFragment soundingFragment = (SoundingFragment) fragment;
                    soundingFragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.multiday.MultidayFragment"))
                {
                    MultidayFragment multidayFragment = (MultidayFragment) fragment;
                    multidayFragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.satellite.SatelliteFragment"))
                {
                    SatelliteFragment satelliteFragment = (SatelliteFragment) fragment;
                    satelliteFragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.radar.RadarFragment"))
                {
                    RadarFragment radarFragment = (RadarFragment) fragment;
                    radarFragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.station.Station1Fragment"))
                {
                    Station1Fragment station1Fragment = (Station1Fragment) fragment;
                    station1Fragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.station.Station2Fragment"))
                {
                    Station2Fragment station2Fragment = (Station2Fragment) fragment;
                    station2Fragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.station.Station3Fragment"))
                {
                    Station3Fragment station3Fragment = (Station3Fragment) fragment;
                    station3Fragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.webcam1.Webcam1Fragment"))
                {
                    Webcam1Fragment webcam1Fragment = (Webcam1Fragment) fragment;
                    webcam1Fragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.webcam2.Webcam2Fragment"))
                {
                    Webcam2Fragment webcam2Fragment = (Webcam2Fragment) fragment;
                    webcam2Fragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.synoptic.SynopticFragment"))
                {
                    SynopticFragment synopticFragment = (SynopticFragment) fragment;
                    synopticFragment.share();
                } else if (fragment.getClass().getName().equals("org.norretro.raspcucco.ui.wind.WindFragment"))
                {
                    WindFragment windFragment = (WindFragment) fragment;
                    windFragment.share();
                }
                return true;

            case R.id.action_settings:
                mNavController.navigate(R.id.nav_settings);
                return true;

            case R.id.action_version:
                PackageInfo pInfo = null;
                String version = "";
                try
                {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;

                    // The button listener is empty; the dialog closes through the default button
                    // behaviour.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Versione APP").setMessage(version + " release").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                return true;

            case R.id.action_lastmsg:
                // true shows the message even when it is unchanged.
                showMessage(true);
                return true;

            case R.id.action_info:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flying-club.example/site/index.php/it/2-non-categorizzato/139-previsioni-meteo-locali"));
                startActivity(intent);
                return true;

            case R.id.action_apdate:
                try
                {
                    // Tries the market scheme first and falls back to the web listing when no
                    // store app can open it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.norretro.raspcucco"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe)
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.norretro.raspcucco"));
                    startActivity(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Asks only for fine location. When a rationale is due, a dialog appears first and the request
     * is sent from its OK button; otherwise the request goes out at once.
     */
    private void checkLocationPermition()
    {
        // Do we have the permission?
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                // Explain why we need this permission
                AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.str_permition_not_jet_granted).setMessage("").setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Now ask for the permission
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                }).create();
                alert.show();
            } else
            {
                // No explanation needed, ask for the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    /**
     * Same pattern for write storage, with an explanatory message string in the dialog.
     */
    private void checkStoragePermition()
    {
        // Do we have the permission?
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need this permission
                AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.str_permition_not_jet_granted).setMessage(R.string.str_permition_info).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Now ask for the permission
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                    }
                }).create();
                alert.show();
            } else
            {
                // No explanation needed, ask for the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }


    @Override
    public boolean onSupportNavigateUp()
    {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // navigateUp opens the drawer on top-level destinations and pops the stack elsewhere; the
        // super call runs only when it handles nothing.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration) || super.onSupportNavigateUp();
    }


    /**
     * true subscribes and false unsubscribes; the outcome is only logged, with no retry.
     */
    public void subscribeToTopic(String topic, boolean sub)
    {
        if (sub)
        {
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    String msg = " OK inscrito " + topic;
                    if (!task.isSuccessful())
                        msg = "ERRORE " + topic;
                    Log.d(TAG, msg);
                }
            });
        } else
        {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    String msg = " OK disinsritto " + topic;
                    if (!task.isSuccessful())
                        msg = "ERRORE " + topic;
                    Log.d(TAG, msg);
                }
            });
        }
    }

    /**
     * Returns a new array one longer with E at the end, leaving the input unchanged. For example
     * ["1","4"] plus "0" gives ["1","4","0"].
     */
    public String[] addToArray(String[] o, String E)
    {
        int m = o.length;
        int n = m + 1;
        String[] newArray = new String[n];
        int i;
        for (i = 0; i < m; i++)
            newArray[i] = o[i];
        newArray[n - 1] = E;
        return (newArray);
    }

    /**
     * Keeps the first five entries in their order. The input needs at least five, which
     * loadNavigation ensures by calling it only when there are more than five.
     */
    private String[] clipToFive(String[] old)
    {
        int m = 5;
        String[] newArray = new String[m];
        int i;
        for (i = 0; i < m; i++)
        {
            newArray[i] = old[i];
        }
        return (newArray);
    }

}
