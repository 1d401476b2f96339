/*
 * Tests that settings show the stored values and apply changes. The first test checks that turning
 * off a topic switch unsubscribes that topic. The second checks that picking another language
 * restarts the activity and that the sounding date then follows the new locale.
 */
package org.norretro.raspcucco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.norretro.raspcucco.ui.settings.SettingsFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsTest extends AppTestBase {

    /**
     * Settings open through a fragment transaction, so the looper is idled before the fragment is
     * read.
     */
    private SettingsFragment openSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        return (SettingsFragment) shown();
    }

    @Test
    public void showsTheStoredValuesAndASwitchedOffTopicIsUnsubscribed() {
        storeAccount();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("default_view", "12").putString("locale", "it").commit();
        launch();
        SettingsFragment settings = openSettings();
        assertEquals("it", ((ListPreference) settings.findPreference("locale")).getValue());
        // The stored value "12" must show the entry label "Synoptic".
        assertEquals("Synoptic", ((ListPreference) settings.findPreference("default_view")).getEntry());
        TwoStatePreference good = settings.findPreference("switch_preference_good");
        assertTrue(good.isChecked());

        ShadowLog.clear();
        // The click toggles the switch off. The stored value becomes false and the log reports the
        // unsubscribe.
        good.performClick();
        idle();
        assertFalse(prefs.getBoolean("switch_preference_good", true));
        assertTrue(ShadowLog.getLogsForTag("myMainActivity").stream().anyMatch(l -> l.msg.equals(" OK disinsritto good")));
    }

    @Test
    public void anotherLanguageRestartsTheActivityAndDatesFollowIt() throws Exception {
        storeAccount();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("locale", "it").commit();
        Date date = new Date();
        // The forecast date and the sounding image are served so that the sounding view can show a
        // date after the restart.
        serveForecastDate(date);
        serve(FCST + "sounding1.curr.1200lst.d2.png", png(20, 20));
        launch();
        assertEquals("it", App.getLocale().getLanguage());

        ListPreference locale = openSettings().findPreference("locale");
        // What the list dialog does with the user's choice.
        if (locale.callChangeListener("en"))
            locale.setValue("en");
        assertTrue(activity.isFinishing());
        // Robolectric does not restart the activity on its own, so a new activity is built from
        // the intent the old one started.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("en", App.getLocale().getLanguage());
        open(R.id.nav_sounding);
        waitFor(() -> ((TextView) view(R.id.textViewDate)).length() > 0);
        // The expected text uses the English long format of the served date.
        assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.ENGLISH).format(date),
                ((TextView) view(R.id.textViewDate)).getText().toString());
    }
}
