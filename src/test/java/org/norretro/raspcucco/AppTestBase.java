package org.norretro.raspcucco;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * Starts the app as Android does (the real App, MainActivity with ACTION_MAIN) against the server
 * replacement over a folder that each test fills.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CLUB = "www.flying-club.example/RasCucco/";
    static final String FCST = CLUB + "FCST/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected StubServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws IOException {
        server = StubNetwork.start(folder.getRoot());
        // App keeps its state in static fields, which live as long as the test JVM.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // A user who allowed the location when the app first asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        App.clearCache();
        App.setLastLocation(null);
        App.setmPinCoords(12.749444, 43.357222);
        AppUpdateManagerFactory.setUpdateAvailable(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void serve(String hostPath, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), hostPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    protected void serve(String hostPath, String text) throws IOException {
        serve(hostPath, text.getBytes(StandardCharsets.UTF_8));
    }

    protected static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Serves the forecast date as the forecast server writes it and lets App read it. */
    protected void serveForecastDate(Date date) throws IOException {
        String day = new SimpleDateFormat("EEE dd MMM yyyy", Locale.ENGLISH).format(date);
        serve(FCST + "starshg.curr.1400lst.d2.data", "---\nCucco ~Z~ " + day + " ~Z75~\n");
        App.getDate();
        waitFor(() -> App.getRaspDate() != null);
    }

    /** Moves the default time zone so that the local time is between 12:00 and 13:00. */
    protected static void useLocalNoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    protected static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    protected static void storeAccount() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UserName", "Mario").putString("UserEmail", "mario@example.org").commit();
    }

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run what the network threads post to it until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** Lets the network answer, for when no condition tells that it has. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** The network threads of all of Volley's request queues, which never end. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    protected boolean requested(String hostPath) {
        return server.getLog().stream().anyMatch(line -> line.contains(" " + hostPath));
    }

    /** Taps a view in the drawer. */
    protected void open(int destinationId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(destinationId, 0);
        idle();
    }

    protected Fragment shown() {
        return activity.getForegroundFragment();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) shown().getView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }
}
